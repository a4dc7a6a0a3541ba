package app.pelronex.ayudante

/**
 * Qué servicio se pide.
 */
internal enum class Tipo {
  /**
   * Historial and responder treat every value other than WIFI as Bluetooth.
   */
  WIFI,
  BLUETOOTH
}
