package rendavex;

/** Sector de la tormenta antes y despues de moverse */
public class MensajePosicionTormenta extends Mensaje {

	public byte antigua;
	public byte nueva;

	public MensajePosicionTormenta( byte antigua, byte nueva) {
		this.antigua = antigua;
		this.nueva = nueva;
	}
}
