package rendavex;

/** Acepta o rechaza el pacto pendiente id */
public class MensajePactoAceptReject extends Mensaje {

	public int id;
	public boolean aceptado;

	public MensajePactoAceptReject( int id, boolean aceptado) {
		this.id = id;
		this.aceptado = aceptado;
	}
}
