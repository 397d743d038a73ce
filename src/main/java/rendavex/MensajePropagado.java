package rendavex;

/** Texto del servidor a los clientes; faccion es quien lo manda: 0-5, 6 el servidor, 7 un invitado */
public class MensajePropagado extends Mensaje {

	public String msg;
	public int faccion;
	public boolean publico;

	public MensajePropagado( String msg, int faccion, boolean publico) {
		this.msg = msg;
		this.faccion = faccion;
		this.publico = publico;
	}
}
