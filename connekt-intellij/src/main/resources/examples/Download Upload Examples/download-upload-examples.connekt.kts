val host: String by env

GET("$host/image/png") {
    saveResponseTo("downloads/image.png")
}

// Binary responses are saved under ~/.connekt/responses when no file is given.
GET("$host/bytes/1024")

POST("$host/post") {
    multipart {
        file("file", "connekt.env.json", File("connekt.env.json"))
        part("description") {
            contentType("text/plain")
            body("The environment file of this example")
        }
    }
}

PUT("$host/put") {
    contentType("application/json")
    body(File("connekt.env.json"))
}
