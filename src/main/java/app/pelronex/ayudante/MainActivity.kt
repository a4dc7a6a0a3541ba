/*
 * Builds the whole screen in code and, on every resume, fills two text views with the current
 * Wi-Fi and Bluetooth state and the order log. The test buttons call probar, which asks Conexiones
 * for the change and waits on the main looper only when the system accepted it. It then records
 * the verdict in Historial, marked as a test, and refreshes the screen.
 */
package app.pelronex.ayudante

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * Pantalla de la app.
 *
 * Explica el papel de la app, enseña el estado del Wi-Fi y el Bluetooth, permite
 * probarlos y muestra las últimas órdenes.
 */
class MainActivity : Activity() {

  /**
   * Main-thread handler, so the delayed check runs on the thread that may touch the views.
   */
  private val principal = Handler(Looper.getMainLooper())
  private lateinit var estado: TextView
  private lateinit var historial: TextView

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val naranja = getColor(R.color.naranja)
    val margen = dp(20)

    val contenido =
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(margen, margen, margen, margen)
        addView(texto("Esta app trabaja en segundo plano: enciende y apaga el Wi-Fi y el Bluetooth cuando Modo Lugar se lo pide. No tiene acceso a internet ni recibe órdenes de otras apps.\n\nNo aparece en tu pantalla de inicio. Para volver aquí, ábrela desde Modo Lugar o desde Ajustes › Apps › Conector de Modo Lugar.\n\nPara que funcione con la pantalla apagada, abre los ajustes de esta app y activa «Inicio automático» y el uso de batería sin restricciones.", 16f))
        // estado is set here, inside the builder, before onResume calls actualizar, which needs
        // it.
        estado = texto("", 18f)
        addView(estado)
        addView(texto("Probar", 18f, naranja))
        addView(boton("Encender Wi-Fi") { probar(Tipo.WIFI, true) })
        addView(boton("Apagar Wi-Fi") { probar(Tipo.WIFI, false) })
        addView(boton("Encender Bluetooth") { probar(Tipo.BLUETOOTH, true) })
        addView(boton("Apagar Bluetooth") { probar(Tipo.BLUETOOTH, false) })
        addView(
          boton("Abrir ajustes de esta app") {
            startActivity(
              Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)
              )
            )
          }
        )
        addView(texto("Últimas órdenes", 18f, naranja))
        historial = texto("", 14f)
        addView(historial)
      }

    val barra =
      LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setBackgroundColor(naranja)
        // Top padding is doubled: with margen at 20 dp, the bar gets 40 dp above it and 20 dp on
        // the other sides.
        setPadding(margen, margen * 2, margen, margen)
        addView(texto("Conector de Modo Lugar", 24f, Color.WHITE))
        addView(texto("Wi-Fi y Bluetooth automáticos", 16f, Color.WHITE))
      }

    // A ScrollView holds a single child, so the bar and the content are wrapped in one vertical
    // layout.
    setContentView(
      ScrollView(this).apply {
        addView(
          LinearLayout(this@MainActivity).apply {
            orientation = LinearLayout.VERTICAL
            addView(barra)
            addView(contenido)
          }
        )
      }
    )
  }

  override fun onResume() {
    super.onResume()
    actualizar()
  }

  private fun probar(tipo: Tipo, encender: Boolean) {
    // A non-null motivo means there is nothing to confirm, so the check is posted with no delay
    // and the motivo itself becomes the verdict.
    val motivo = Conexiones.pedir(this, tipo, encender)
    estado.text = "Probando…"
    // Si el sistema ha aceptado el cambio, se espera antes de comprobar cómo ha quedado.
    principal.postDelayed(
      {
        // This runs after the delay, so confirmar reads the state ESPERA_MS after the request was
        // made.
        val veredicto = motivo ?: Conexiones.confirmar(this, tipo, encender)
        Historial.agregar(
          this,
          mapOf(tipo to encender),
          mapOf(tipo to "$veredicto (prueba)")
        )
        actualizar()
      },
      if (motivo == null) Conexiones.ESPERA_MS else 0L
    )
  }

  /**
   * Maps the nullable state, where null means there is no adapter, to a label.
   */
  private fun describir(tipo: Tipo): String =
    when (Conexiones.encendido(this, tipo)) {
      true -> "encendido"
      false -> "apagado"
      null -> "no disponible"
    }

  private fun actualizar() {
    estado.text =
      "Wi-Fi: ${describir(Tipo.WIFI)}\n" + "Bluetooth: ${describir(Tipo.BLUETOOTH)}"
    // An empty log shows a placeholder instead of a blank view.
    historial.text =
      Historial.leer(this).joinToString("\n").ifEmpty { "Todavía no hay órdenes." }
  }

  private fun texto(contenido: String, tamano: Float, color: Int? = null): TextView =
    TextView(this).apply {
      text = contenido
      setTextSize(TypedValue.COMPLEX_UNIT_SP, tamano)
      color?.let { setTextColor(it) }
      setPadding(0, dp(8), 0, dp(8))
    }

  private fun boton(etiqueta: String, alTocar: () -> Unit): Button =
    Button(this).apply {
      text = etiqueta
      isAllCaps = false
      minHeight = dp(48)
      setOnClickListener { alTocar() }
      layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
    }

  /**
   * Converts dp to pixels and truncates: 20 dp at density 2.75 gives 55 px, and 48 dp at 1.5 gives
   * 72 px.
   */
  private fun dp(valor: Int): Int = (valor * resources.displayMetrics.density).toInt()
}
