/*
 * Login credentials with optional migration conflicts; boardId is marked transient.
 */
package com.norletor.smartsignin.pojo

data class AndroidUser(
    val username: String,
    val password: String,
    val lacsMigrated: List<MigrateConflict>? = null
) {
    @Transient
    var boardId: String? = null
}
