package app.pelronex.ayudante

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

/**
 * Recibe la orden de encender o apagar el Wi-Fi y el Bluetooth, la aplica y después
 * contesta con cómo ha quedado cada servicio.
 */
class ReceptorOrden : BroadcastReceiver() {

  override fun onReceive(context: Context, intent: Intent) {
    val app = context.applicationContext

    val pedidos = buildMap {
      leer(intent, Protocolo.EXTRA_WIFI)?.let { put(Tipo.WIFI, it) }
      leer(intent, Protocolo.EXTRA_BLUETOOTH)?.let { put(Tipo.BLUETOOTH, it) }
    }
    // An order with neither a valid Wi-Fi value nor a valid Bluetooth value gets no reply and no
    // history entry.
    if (pedidos.isEmpty()) return

    // Se aplica lo pedido. La aplicación es síncrona; la lectura de cómo ha quedado no.
    val motivos = pedidos.mapValues { (tipo, encender) -> Conexiones.pedir(app, tipo, encender) }

    // Si algún cambio se ha aceptado, se espera antes de comprobarlo y contestar.
    val pending = goAsync()
    // The delay covers the whole reply: if any one service was accepted, all of them wait,
    // including those already answered.
    val retraso = if (motivos.values.any { it == null }) Conexiones.ESPERA_MS else 0L

    Handler(Looper.getMainLooper()).postDelayed(
      {
        try {
          val resultados =
            motivos.mapValues { (tipo, motivo) -> motivo ?: Conexiones.confirmar(app, tipo, pedidos.getValue(tipo)) }
          Historial.agregar(app, pedidos, resultados)
          responder(app, intent.getStringExtra(Protocolo.EXTRA_MOTIVO), pedidos, resultados)
        } finally {
          // Done in finally, so the broadcast is released even if confirming, saving or replying
          // throws.
          pending.finish()
        }
      },
      retraso
    )
  }

  private fun leer(intent: Intent, clave: String): Boolean? = when (intent.getStringExtra(clave)) {
    Protocolo.ENCENDER -> true
    Protocolo.APAGAR -> false
    else -> null
  }

  /**
   * Contesta a Modo Lugar con lo pedido y el resultado de cada servicio.
   * El motivo viaja de vuelta tal como llegó.
   */
  private fun responder(
    context: Context,
    motivo: String?,
    pedidos: Map<Tipo, Boolean>,
    resultados: Map<Tipo, String>
  ) {
    val respuesta = Intent().setComponent(Protocolo.RESPUESTA).apply {
      putExtra(Protocolo.EXTRA_MOTIVO, motivo)
      pedidos.forEach { (tipo, encender) ->
        val extra = if (tipo == Tipo.WIFI) Protocolo.EXTRA_WIFI else Protocolo.EXTRA_BLUETOOTH
        putExtra(extra, if (encender) Protocolo.ENCENDER else Protocolo.APAGAR)
        // The result key is built from the order key, for example "wifi.resultado".
        putExtra("$extra.resultado", resultados[tipo])
      }
    }
    // The component fixes the target, and only a receiver holding PERMISO gets the reply.
    context.sendBroadcast(respuesta, Protocolo.PERMISO)
  }
}
