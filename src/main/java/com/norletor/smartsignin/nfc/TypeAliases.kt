/*
 * Names the callback function types for layout requests, photos and surfaces.
 */
package com.norletor.smartsignin.nfc

import android.view.SurfaceHolder
import java.io.File

typealias OnLayoutRequestCallback = () -> Unit
typealias OnTakePhotoCallback = (File) -> Unit
typealias OnSurfaceListener = ((SurfaceHolder?) -> Unit)?
