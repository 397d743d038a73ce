package rendavex;

/** Orden sin datos: el numero del caso en Semaforo.ejecuta (0-12) */
public class MensajeOrdenSimple extends Mensaje {

	public int orden;

	public MensajeOrdenSimple( int orden) {
		this.orden = orden;
	}
}
