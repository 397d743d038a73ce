package rendavex;

/** Lideres propios entre los que se elige uno al azar */
public class MensajeLiderAleatorio extends Mensaje {

	public boolean seleccionado[];

	public MensajeLiderAleatorio( boolean seleccionado[]) {
		this.seleccionado = seleccionado;
	}
}
