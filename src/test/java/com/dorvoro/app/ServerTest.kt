package com.dorvoro.app

import com.dorvoro.stub.AndroidKeyStoreProvider
import com.dorvoro.stub.Server
import com.dorvoro.stub.Store
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass

/**
 * Base of the tests that talk to the stand-in server: a fresh server (empty [store]) per test on one
 * address for the whole run, given to the app as the `dorvoro.server` property, and the keystore
 * stand-in installed before the application starts.
 */
abstract class ServerTest {
    protected lateinit var server: Server
    protected val store: Store get() = server.store

    @Before
    fun startServer() {
        server = Server().start(System.getProperty(PROPERTY).substringAfterLast(':').toInt())
    }

    @After
    fun stopServer() = server.stop()

    companion object {
        const val PROPERTY = "dorvoro.server"

        /** Runs in each Robolectric sandbox before its application is created. */
        @JvmStatic
        @BeforeClass
        fun pointTheAppAtTheServer() {
            AndroidKeyStoreProvider.install()
            if (System.getProperty(PROPERTY) == null) {
                val port = ServerSocket(0, 0, InetAddress.getLoopbackAddress()).use { it.localPort }
                System.setProperty(PROPERTY, "http://127.0.0.1:$port")
            }
        }
    }
}
