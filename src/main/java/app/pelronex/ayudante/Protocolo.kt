package app.pelronex.ayudante

import android.content.ComponentName

/**
 * Contrato entre esta app y Modo Lugar: nombres de los extras, sus valores, las
 * respuestas posibles y el permiso con el que se contesta.
 */
internal object Protocolo {
  // Extras de la orden.
  const val EXTRA_WIFI = "wifi"
  const val EXTRA_BLUETOOTH = "bluetooth"
  /**
   * Sent back unchanged in the reply, so Modo Lugar can match the answer to its order.
   */
  const val EXTRA_MOTIVO = "motivo"

  // Valores de cada extra: cómo debe quedar el servicio.
  const val ENCENDER = "ENCENDER"
  /**
   * Any other value, or a missing extra, leaves that service untouched.
   */
  const val APAGAR = "APAGAR"

  // Respuestas posibles, y cuándo aparecen:
  const val YA_ESTABA = "YA_ESTABA" // ya estaba en el estado pedido
  const val LISTO = "LISTO" // el sistema ha aplicado el cambio
  const val SIN_CONFIRMAR = "SIN_CONFIRMAR" // se ha pedido y el sistema no lo refleja
  const val RECHAZADO = "RECHAZADO" // el sistema no ha aceptado la petición
  const val NO_DISPONIBLE = "NO_DISPONIBLE" // este dispositivo no tiene ese servicio
  /**
   * pedir writes it as "ERROR: " followed by the SecurityException message, which may appear as
   * "null".
   */
  const val ERROR = "ERROR" // en la respuesta va seguido del motivo

  // Permiso que debe tener quien reciba la respuesta.
  const val PERMISO = "app.pelronex.permiso.CONEXIONES"

  /**
   * El receptor de Modo Lugar al que se envía la respuesta, fijado con paquete y clase.
   */
  val RESPUESTA =
    ComponentName("app.pelronex", "app.pelronex.ReceptorAyudante")
}
