package rendavex;

/** Pacto aceptado en que esta la faccion */
public class MensajeRevelarPacto extends Mensaje {

	public Pacto pacto;

	public MensajeRevelarPacto( Pacto pacto) {
		this.pacto = pacto;
	}
}
