package rendavex;

/** Texto de chat, para todos o solo para las facciones de destino */
public class MensajeTexto extends Mensaje {

	public String msg;
	public boolean publico;
	public boolean destino[];

	public MensajeTexto( String msg, boolean publico, boolean destino[]) {
		this.msg = msg;
		this.publico = publico;
		this.destino = destino;
	}
}
