package io.belteria.connekt.intellij.run

import com.sun.net.httpserver.HttpServer
import io.belteria.connekt.intellij.StandInIdeTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import java.net.InetSocketAddress

/**
 * A project with `api.connekt.kts` (line 3: GET users, answered with JSON; line 5: POST "items", answered 201
 * and saved to out.txt) and the environment "local" pointing at a server the test starts on 127.0.0.1.
 */
abstract class LocalApiTest : StandInIdeTest() {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    lateinit var host: String

    @BeforeEach
    fun startServer() {
        server.createContext("/") { exchange ->
            val get = exchange.requestMethod == "GET"
            val body = (if (get) """{"id":1}""" else "created").toByteArray()
            exchange.responseHeaders.add("Content-Type", if (get) "application/json" else "text/plain")
            exchange.sendResponseHeaders(if (get) 200 else 201, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        host = "http://127.0.0.1:${server.address.port}"
        file("connekt.env.json", """{ "local": { "host": "$host" } }""")
        file("api.connekt.kts", "val host: String by env\n\nGET(\"\$host/users\")\n\n" +
            "POST(\"\$host/items\", \"items\") {\n    contentType(\"application/json\")\n    body(\"\"\"{\"a\": 1}\"\"\")\n" +
            "    saveResponseTo(\"out.txt\")\n}\n")
    }

    @AfterEach
    fun stopServer() = server.stop(0)
}
