package rendavex;

/** Posicion del traidor que se revela a todos */
public class MensajeRevelaTraidor extends Mensaje {

	public byte traidor;

	public MensajeRevelaTraidor( byte traidor) {
		this.traidor = traidor;
	}
}
