package rendavex;

/** Especia que la faccion gana (o pierde si es negativa) */
public class MensajeEspecia extends Mensaje {

	public int cantidad;

	public MensajeEspecia( int cantidad) {
		this.cantidad = cantidad;
	}
}
