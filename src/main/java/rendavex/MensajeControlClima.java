package rendavex;

/** Sectores que se mueve la tormenta con el control del clima */
public class MensajeControlClima extends Mensaje {

	public int cantidad;

	public MensajeControlClima( int cantidad) {
		this.cantidad = cantidad;
	}
}
