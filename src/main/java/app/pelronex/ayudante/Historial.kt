/*
 * Keeps a capped log of orders as one newline-joined string in private shared preferences, newest
 * first. agregar prepends a formatted line and rewrites the whole string, and leer splits it back
 * into lines.
 */
package app.pelronex.ayudante

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Conserva las últimas órdenes para poder revisarlas desde la propia app.
 *
 * Es un único texto con una línea por orden, la más reciente primero.
 */
internal object Historial {

  private const val MAXIMO = 30
  private const val CLAVE = "historial"

  fun agregar(context: Context, ordenes: Map<Tipo, Boolean>, resultados: Map<Tipo, String>) {
    val fecha = SimpleDateFormat("dd/MM HH:mm:ss", Locale.getDefault()).format(Date())
    val detalle = ordenes.entries.joinToString(", ") { (tipo, encender) ->
      val nombre = if (tipo == Tipo.WIFI) "Wi-Fi" else "Bluetooth"
      val orden = if (encender) "encender" else "apagar"
      "$orden $nombre: ${resultados[tipo]}"
    }
    // The new line goes before the stored ones and take keeps at most 30, so with 30 lines already
    // stored the oldest one is dropped.
    val lineas = (listOf("$fecha  $detalle") + leer(context)).take(MAXIMO)
    preferencias(context).edit().putString(CLAVE, lineas.joinToString("\n")).commit()
  }

  /**
   * A missing key or blank lines yield nothing, so the caller gets an empty list rather than null.
   */
  fun leer(context: Context): List<String> =
    preferencias(context).getString(CLAVE, null)
      ?.lines()
      ?.filter { it.isNotBlank() }
      ?: emptyList()

  private fun preferencias(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences("ayudante", Context.MODE_PRIVATE)
}
