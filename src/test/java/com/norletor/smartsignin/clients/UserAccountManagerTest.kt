/*
 * A plain JVM test of UserAccountManager.getAndroidUserInfo against a fake ISmartIdApi whose
 * getAndroidUser answers with a chosen HTTP status. A 200 gives a credential, and a 404 must come
 * out as an "Account not found" error. Any other HTTP error, such as a 500, must reach the
 * subscriber unchanged as an HttpException.
 */
package com.norletor.smartsignin.clients

import com.norletor.smartsignin.pojo.AndroidUser
import com.norletor.smartsignin.pojo.UserInfo
import io.reactivex.Completable
import io.reactivex.Single
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.RequestBody
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.HttpException
import retrofit2.Response

class UserAccountManagerTest {

    /**
     * Answers getAndroidUser with the given HTTP status (200 gives a credential).
     */
    private class Api(private val status: Int) : ISmartIdApi {
        /**
         * On success, the fake builds the user name from the boardId it was given.
         */
        override fun getAndroidUser(traceToken: String, bearer: String, boardId: String): Single<AndroidUser> =
            if (status == 200) Single.just(AndroidUser("user-$boardId", "pw"))
            else Single.error(HttpException(Response.error<AndroidUser>(status, "".toResponseBody())))

        /**
         * The other calls throw, so the test fails if getAndroidUserInfo ever uses them.
         */
        override fun getUserInfo(traceToken: String, bearer: String): Single<UserInfo> = throw UnsupportedOperationException()
        override fun registerAndroidUser(traceToken: String, bearer: String, boardId: String, userAccount: RequestBody?): Completable =
            throw UnsupportedOperationException()
        override fun revokeToken(traceToken: String, bearer: String): Completable = throw UnsupportedOperationException()
    }

    @Test
    fun missingCredentialBecomesAccountNotFoundAndOtherErrorsPassThrough() {
        val found = UserAccountManager(Api(200)).getAndroidUserInfo("token", "board1").blockingGet()
        // boardId must come back as the id passed in.
        assertEquals("board1", found.boardId)

        // test() subscribes with a TestObserver, and assertError checks the Throwable with a
        // predicate.
        UserAccountManager(Api(404)).getAndroidUserInfo("token", "board1").test()
            .assertError { it.message == "Account not found" }
        UserAccountManager(Api(500)).getAndroidUserInfo("token", "board1").test()
            .assertError { it is HttpException && it.code() == 500 }
    }
}
