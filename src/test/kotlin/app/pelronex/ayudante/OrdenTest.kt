/*
 * Drives ReceptorOrden end to end under Robolectric. Each test builds an explicit broadcast that
 * carries per-connection orders as string extras and delivers it by idling the main looper. It
 * then moves the looper clock forward and reads the reply broadcast captured by the shadow
 * application. The helpers share one application and the main looper, so `enviar` must run before
 * `esperar` and `respuesta`. Together the tests fix the timing: a change that needs confirming is
 * answered only once `Conexiones.ESPERA_MS` has passed, and anything else is answered at once,
 * with each connection's outcome under "<name>.resultado".
 */
package app.pelronex.ayudante

import android.app.Application
import android.bluetooth.BluetoothManager
import android.content.ComponentName
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothAdapter

/** Plays the main app: sends the order to ReceptorOrden and reads the reply it broadcasts. */
@RunWith(RobolectricTestRunner::class)
class OrdenTest {

  private val app: Application = RuntimeEnvironment.getApplication()
  /**
   * The shadow of this manager is used both to check the final Wi-Fi state and to force refusals
   * and permission failures.
   */
  private val wifi = app.getSystemService(WifiManager::class.java)

  /**
   * `idle()` runs the receiver and any work posted with no delay. Delayed confirmation work stays
   * pending until `esperar` moves the clock forward.
   */
  private fun enviar(vararg extras: Pair<String, String>) {
    val orden = Intent().setComponent(ComponentName(app, ReceptorOrden::class.java))
    extras.forEach { (clave, valor) -> orden.putExtra(clave, valor) }
    app.sendBroadcast(orden)
    shadowOf(Looper.getMainLooper()).idle()
  }

  /**
   * Advances the paused main looper's clock by `ms` and runs every task that falls due within it.
   */
  private fun esperar(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Returns null until a reply exists, and also when more than one reply was captured, so a
   * duplicate reply makes the assertions fail.
   */
  private fun respuesta(): Intent? =
    shadowOf(app).broadcastIntents.singleOrNull { it.component == Protocolo.RESPUESTA }

  @Test
  fun laOrdenSeAplicaSeConfirmaTrasLaEsperaYSeContesta() {
    enviar("wifi" to "APAGAR", "bluetooth" to "ENCENDER", "motivo" to "casa")
    // One millisecond short of the wait, nothing has been sent yet. The single extra millisecond
    // below reaches the deadline and releases the reply.
    esperar(Conexiones.ESPERA_MS - 1)
    assertNull(respuesta())
    esperar(1)

    val r = respuesta()!!
    assertEquals("casa", r.getStringExtra("motivo"))
    assertEquals("APAGAR", r.getStringExtra("wifi"))
    assertEquals("LISTO", r.getStringExtra("wifi.resultado"))
    assertEquals("ENCENDER", r.getStringExtra("bluetooth"))
    assertEquals("LISTO", r.getStringExtra("bluetooth.resultado"))
    assertEquals(false, wifi.isWifiEnabled)
    val lineas = Historial.leer(app)
    assertEquals(1, lineas.size)
    // The history line lists Wi-Fi before Bluetooth, each entry as "verb connection: result",
    // separated by ", ".
    assertTrue(lineas[0], lineas[0].endsWith("apagar Wi-Fi: LISTO, encender Bluetooth: LISTO"))
  }

  @Test
  fun unaOrdenSinValorValidoNoTieneRespuestaNiHistorial() {
    // Values are case-sensitive, so lowercase "encender" is not an order. With no valid order
    // left, nothing is answered or logged even after the full wait.
    enviar("wifi" to "encender", "motivo" to "casa")
    esperar(Conexiones.ESPERA_MS)
    assertNull(respuesta())
    assertEquals(emptyList<String>(), Historial.leer(app))
  }

  @Test
  fun loQueNoSeConfirmaNoSeEspera() {
    // Wi-Fi starts on and Bluetooth off.
    enviar("wifi" to "ENCENDER", "bluetooth" to "APAGAR")
    // There is no wait here: connections already in the requested state are answered immediately.
    assertEquals("YA_ESTABA", respuesta()!!.getStringExtra("wifi.resultado"))
    assertEquals("YA_ESTABA", respuesta()!!.getStringExtra("bluetooth.resultado"))
  }

  @Test
  fun sinAdaptadorBluetoothNoEstaDisponible() {
    ShadowBluetoothAdapter.setIsBluetoothSupported(false)
    enviar("bluetooth" to "ENCENDER")
    assertEquals("NO_DISPONIBLE", respuesta()!!.getStringExtra("bluetooth.resultado"))
  }

  @Test
  fun unCambioRechazadoOSinPermisoSeContestaAlInstante() {
    // With Wi-Fi not modifiable, the shadow refuses the change, and the reply comes back at once
    // as RECHAZADO.
    shadowOf(wifi).setWifiModifiable(false)
    enviar("wifi" to "APAGAR")
    assertEquals("RECHAZADO", respuesta()!!.getStringExtra("wifi.resultado"))

    // Clears the first reply so that `respuesta` finds only the second one.
    shadowOf(app).clearBroadcastIntents()
    // Without this permission the shadow's Wi-Fi calls fail, and the failure is reported as
    // "ERROR: " followed by its detail.
    shadowOf(wifi).setAccessWifiStatePermission(false)
    enviar("wifi" to "APAGAR")
    assertTrue(respuesta()!!.getStringExtra("wifi.resultado")!!.startsWith("ERROR: "))
  }

  @Test
  fun unCambioQueElSistemaNoReflejaQuedaSinConfirmar() {
    enviar("bluetooth" to "ENCENDER")
    // The adapter is forced back off right after the order is applied, so the state no longer
    // matches when the wait ends.
    app.getSystemService(BluetoothManager::class.java).adapter.let { shadowOf(it).setEnabled(false) }
    esperar(Conexiones.ESPERA_MS)
    assertEquals("SIN_CONFIRMAR", respuesta()!!.getStringExtra("bluetooth.resultado"))
  }
}
