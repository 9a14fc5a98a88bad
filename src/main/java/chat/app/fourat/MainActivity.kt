package chat.app.fourat

import android.os.Bundle
import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Plugins must be registered before the Bridge is created in super.onCreate.
        registerPlugin(FourAtVpnPlugin::class.java)
        registerPlugin(NativeApkUpdatePlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
