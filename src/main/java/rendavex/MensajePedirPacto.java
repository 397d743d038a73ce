package rendavex;

/** Pide el pacto pendiente id (sig 0), el siguiente (sig > 0) o el anterior (sig < 0) */
public class MensajePedirPacto extends Mensaje {

	public int id;
	public int sig;

	public MensajePedirPacto( int id, int sig) {
		this.id = id;
		this.sig = sig;
	}
}
