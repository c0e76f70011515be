package data

/** The user's account as the server answers it; errorCode 0 is success. */
data class UserInfoEntity(val errorCode: Int? = null, val errorMessage: String? = null)
