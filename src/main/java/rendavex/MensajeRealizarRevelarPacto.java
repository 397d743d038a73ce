package rendavex;

/** Revela a todos el pacto aceptado id */
public class MensajeRealizarRevelarPacto extends Mensaje {

	public int id;

	public MensajeRealizarRevelarPacto( int id) {
		this.id = id;
	}
}
