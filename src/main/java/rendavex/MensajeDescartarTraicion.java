package rendavex;

/** Posicion en la mano de la carta de traicion que se descarta */
public class MensajeDescartarTraicion extends Mensaje {

	public byte pos;

	public MensajeDescartarTraicion( byte pos) {
		this.pos = pos;
	}
}
