package com.norletor.smartsignin.pojo

// Data class for migration conflicts
data class MigrateConflict(
    val srcRegion: String,
    val migratedAt: String,
    val username: String,
    val password: String
)
