package rendavex;

/** Traidores repartidos a la faccion (indices en Semaforo.lideres) */
public class MensajeTraidores extends Mensaje {

	public byte traidores[];

	public MensajeTraidores( byte traidores[]) {
		this.traidores = traidores;
	}
}
