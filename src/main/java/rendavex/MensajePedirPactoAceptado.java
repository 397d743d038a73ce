package rendavex;

/** Pide el pacto aceptado id (sig 0), el siguiente (sig > 0) o el anterior (sig < 0) */
public class MensajePedirPactoAceptado extends Mensaje {

	public int id;
	public int sig;

	public MensajePedirPactoAceptado( int id, int sig) {
		this.id = id;
		this.sig = sig;
	}
}
