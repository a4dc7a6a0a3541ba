package app.pelronex.ayudante

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.net.wifi.WifiManager

/**
 * Enciende y apaga el Wi-Fi y el Bluetooth, e informa de lo que ha podido pasar.
 *
 * Se pide a Android el cambio y después se lee cómo ha quedado de verdad.
 */
internal object Conexiones {

  /**
   * Tiempo que se espera a que un cambio se vea reflejado al leer el estado.
   */
  const val ESPERA_MS = 5_000L

  /** `true` si está encendido, `false` si apagado, `null` si el adaptador no existe. */
  fun encendido(context: Context, tipo: Tipo): Boolean? = when (tipo) {
    Tipo.WIFI -> wifi(context).isWifiEnabled
    Tipo.BLUETOOTH -> bluetooth(context)?.isEnabled
  }

  /**
   * Pide al sistema encender (`true`) o apagar (`false`) uno de los servicios.
   *
   * Devuelve `null` si el sistema acepta el cambio (y, por tanto, hay que confirmarlo
   * leyendo el estado antes de contestar a Modo Lugar), o el motivo si no hay nada que
   * confirmar — un dato que se lee al instante, sin esperar nada.
   */
  fun pedir(context: Context, tipo: Tipo, encender: Boolean): String? = try {
    when {
      // Bluetooth is checked first because a missing adapter makes encendido return null, which
      // never equals encender, and the later branch would then reach the `!!` calls.
      tipo == Tipo.BLUETOOTH && bluetooth(context) == null -> Protocolo.NO_DISPONIBLE
      // Nothing is asked of the system here, so there is nothing to confirm and the answer is
      // final straight away.
      encendido(context, tipo) == encender -> Protocolo.YA_ESTABA

      else -> {
        val acepta = when (tipo) {
          @Suppress("DEPRECATION") Tipo.WIFI -> wifi(context).setWifiEnabled(encender)
          Tipo.BLUETOOTH -> if (encender) bluetooth(context)!!.enable() else bluetooth(context)!!.disable()
        }
        // A null result tells callers to wait ESPERA_MS and then call confirmar; any text is
        // already the final answer.
        if (acepta) null else Protocolo.RECHAZADO
      }
    }
  } catch (e: SecurityException) {
    "ERROR: ${e.message}"
  }

  /** Lee cómo ha quedado el estado y lo traduce a una respuesta. */
  fun confirmar(context: Context, tipo: Tipo, encender: Boolean): String = when {
    // Ya está en el estado pedido: ha llegado.
    encendido(context, tipo) == encender -> Protocolo.LISTO
    // Todavía está cambiando hacia el estado pedido: se da por hecho.
    cambiando(context, tipo, encender) -> Protocolo.LISTO
    // Se ha pedido y el sistema no lo refleja.
    else -> Protocolo.SIN_CONFIRMAR
  }

  /** ¿El cambio sigue en curso? (p. ej. el Bluetooth activándose) */
  private fun cambiando(context: Context, tipo: Tipo, encender: Boolean): Boolean = when (tipo) {
    @Suppress("DEPRECATION") Tipo.WIFI -> wifi(context).wifiState ==
      if (encender) WifiManager.WIFI_STATE_ENABLING else WifiManager.WIFI_STATE_DISABLING

    // A missing adapter counts as not changing, so confirmar falls through to SIN_CONFIRMAR.
    Tipo.BLUETOOTH -> bluetooth(context).let {
      it != null && it.state ==
        if (encender) BluetoothAdapter.STATE_TURNING_ON else BluetoothAdapter.STATE_TURNING_OFF
    }
  }

  /**
   * The application context keeps the returned manager from being tied to the calling Activity.
   */
  private fun wifi(context: Context): WifiManager =
    context.applicationContext.getSystemService(WifiManager::class.java)

  @Suppress("DEPRECATION")
  private fun bluetooth(context: Context): BluetoothAdapter? =
    context.getSystemService(BluetoothManager::class.java)?.adapter
}
