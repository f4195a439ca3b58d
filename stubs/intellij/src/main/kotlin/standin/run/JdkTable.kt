// Stand-in IDE: the JDK table, listing this machine's JDKs (the running JVM's java.home and /usr/lib/jvm/*), each named by its folder.
package standin.run

import com.intellij.openapi.projectRoots.ProjectJdkTable
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.projectRoots.SdkAdditionalData
import com.intellij.openapi.projectRoots.SdkTypeId
import com.intellij.openapi.roots.RootProvider
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.LocalFileSystem
import org.jdom.Element
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class JdkTable : ProjectJdkTable() {
    private val jdks by lazy {
        val home = File(System.getProperty("java.home"))
        val found = (listOf(home) + (File("/usr/lib/jvm").listFiles()?.sorted() ?: emptyList()))
            .filter { File(it, "bin/java").canExecute() }.distinctBy { it.canonicalPath }
        CopyOnWriteArrayList<Sdk>(found.map { dir ->
            val version = File(dir, "release").takeIf { it.isFile }?.readLines()
                ?.firstOrNull { it.startsWith("JAVA_VERSION=") }?.substringAfter('=')?.trim('"')
            Jdk(dir.name, dir.canonicalPath, version ?: if (dir == home) System.getProperty("java.version") else null)
        })
    }

    override fun findJdk(name: String) = jdks.firstOrNull { it.name == name }
    /**
     * The type argument is ignored, so a JDK of that name is found whatever type is asked for.
     */
    override fun findJdk(name: String, type: String) = findJdk(name)
    override fun getAllJdks() = jdks.toTypedArray()
    override fun getSdksOfType(type: SdkTypeId) = jdks.filter { it.sdkType == type }
    override fun addJdk(jdk: Sdk) = jdks.add(jdk).let {}
    override fun removeJdk(jdk: Sdk) = jdks.remove(jdk).let {}
    override fun updateJdk(original: Sdk, modified: Sdk) = jdks.replaceAll { if (it == original) modified else it }
    override fun getDefaultSdkType(): SdkTypeId = JavaSdkType
    /**
     * Gives JavaSdkType for any name, unlike the IDE's ProjectJdkTable, which looks the type up by
     * name.
     */
    override fun getSdkTypeByName(name: String): SdkTypeId = JavaSdkType
    override fun createSdk(name: String, type: SdkTypeId): Sdk = Jdk(name, null, null)
}

object JavaSdkType : SdkTypeId {
    override fun getName() = "JavaSDK"
    override fun getVersionString(sdk: Sdk) = sdk.versionString
    override fun saveAdditionalData(additionalData: SdkAdditionalData, additional: Element) {}
    override fun loadAdditionalData(currentSdk: Sdk, additional: Element): SdkAdditionalData? = null
}

class Jdk(private val name: String, private val homePath: String?, private val version: String?) : UserDataHolderBase(), Sdk {
    override fun getSdkType(): SdkTypeId = JavaSdkType
    override fun getName() = name
    override fun getVersionString() = version
    override fun getHomePath() = homePath
    override fun getHomeDirectory() = homePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
    /**
     * Throws here, whereas an SDK in the IDE reports its class and source roots through a
     * RootProvider.
     */
    override fun getRootProvider(): RootProvider = throw UnsupportedOperationException("JDK roots are not modelled")
    override fun getSdkModificator() = throw UnsupportedOperationException("JDKs are read-only here")
    override fun getSdkAdditionalData(): SdkAdditionalData? = null
    override fun clone(): Sdk = Jdk(name, homePath, version)
    override fun toString() = if (version == null) name else "$name ($version)"
}
