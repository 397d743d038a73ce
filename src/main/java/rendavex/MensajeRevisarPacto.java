package rendavex;

/** Pacto pendiente de la aprobacion de la faccion */
public class MensajeRevisarPacto extends Mensaje {

	public Pacto pacto;

	public MensajeRevisarPacto( Pacto pacto) {
		this.pacto = pacto;
	}
}
