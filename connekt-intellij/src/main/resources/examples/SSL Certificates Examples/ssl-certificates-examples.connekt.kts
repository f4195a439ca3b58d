val host: String by env
val clientCertHost: String by env
val keyStorePassword: String by env

// The server's certificate is self-signed: insecure() accepts any certificate.
GET("$host/") {
    insecure()
}

// The server asks for a client certificate: put its PKCS12 key store next to this script as client.p12.
GET("$clientCertHost/") {
    clientCertificate("client.p12", keyStorePassword)
}
