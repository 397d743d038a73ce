package rendavex;

/** Cartas de traicion en la mano de la faccion */
public class MensajeCarta extends Mensaje {

	public Object cartas[];

	public MensajeCarta( Object cartas[]) {
		this.cartas = cartas;
	}
}
