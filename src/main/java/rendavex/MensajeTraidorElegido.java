package rendavex;

/** Posicion del traidor elegido entre los cuatro repartidos */
public class MensajeTraidorElegido extends Mensaje {

	public byte pos;

	public MensajeTraidorElegido( byte pos) {
		this.pos = pos;
	}
}
