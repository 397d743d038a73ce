package rendavex;

/** Especia que se da en privado a la faccion de destino */
public class MensajeTransferenciaPrivada extends Mensaje {

	public int cantidad;
	public byte destino;

	public MensajeTransferenciaPrivada( int cantidad, byte destino) {
		this.cantidad = cantidad;
		this.destino = destino;
	}
}
