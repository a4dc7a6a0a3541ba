/*
 * Checks MainActivity's screen under Robolectric by walking the whole view tree from the decor
 * view and matching views by text, background colour or button label. The tests cover the orange
 * header, the status and empty-history texts, and a test button that changes Bluetooth and, after
 * `Conexiones.ESPERA_MS`, shows a "(prueba)" history entry. They also cover the button that opens
 * this app's system settings and Historial's limit of 30 entries, newest first. A fresh activity
 * is built for every test by the field initializer.
 */
package app.pelronex.ayudante

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PantallaTest {

  /**
   * `setup()` takes the activity through create, start and resume, so its views exist before any
   * lookup.
   */
  private val pantalla = Robolectric.buildActivity(MainActivity::class.java).setup().get()

  /**
   * Walks depth-first, each parent before its children, and includes the root itself.
   */
  private fun vistas(v: View = pantalla.window.decorView): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { vistas(v.getChildAt(it)) } else emptyList()

  private fun textos() = vistas().filterIsInstance<TextView>().map { it.text.toString() }

  /**
   * `single` throws when no button, or more than one, has this label, so the labels must be unique
   * on screen.
   */
  private fun pulsar(etiqueta: String) =
    vistas().filterIsInstance<Button>().single { it.text == etiqueta }.performClick()

  @Test
  fun muestraCabeceraEstadoYPruebaUnServicio() {
    // The header is the only view whose background is a ColorDrawable in the naranja colour. A
    // second view with that background would make `single` fail.
    val cabecera = vistas().single { (it.background as? ColorDrawable)?.color == pantalla.getColor(R.color.naranja) }
    assertTrue(vistas(cabecera).any { (it as? TextView)?.text == "Conector de Modo Lugar" })
    assertTrue(textos().contains("Wi-Fi: encendido\nBluetooth: apagado"))
    assertTrue(textos().contains("Todavía no hay órdenes."))

    pulsar("Encender Bluetooth")
    // Both the status text and the history only show the change once the confirmation wait has
    // passed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Conexiones.ESPERA_MS))
    assertTrue(textos().contains("Wi-Fi: encendido\nBluetooth: encendido"))
    assertTrue(textos().any { it.endsWith("encender Bluetooth: LISTO (prueba)") })
  }

  @Test
  fun abreLosAjustesDeLaApp() {
    pulsar("Abrir ajustes de esta app")
    val abierta = shadowOf(pantalla).nextStartedActivity
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, abierta.action)
    assertEquals(Uri.parse("package:app.pelronex.ayudante"), abierta.data)
  }

  @Test
  fun elHistorialGuardaLasUltimasTreintaLaMasRecientePrimero() {
    val app: Context = RuntimeEnvironment.getApplication()
    // Stored history made only of blank lines must read as an empty list.
    app.getSharedPreferences("ayudante", Context.MODE_PRIVATE).edit().putString("historial", "\n \n").commit()
    assertEquals(emptyList<String>(), Historial.leer(app))

    (1..31).forEach { Historial.agregar(app, mapOf(Tipo.WIFI to true), mapOf(Tipo.WIFI to "R$it")) }
    // After 31 entries, R1 to R31, only 30 remain: R31 comes first and R2 last, while R1 has been
    // dropped.
    val lineas = Historial.leer(app)
    assertEquals(30, lineas.size)
    assertTrue(lineas.first().endsWith("encender Wi-Fi: R31"))
    assertTrue(lineas.last().endsWith("encender Wi-Fi: R2"))
  }
}
