package rendavex;

/** Tropas (y de elite) de cada faccion en cada zona: [ faccion ][ zona ] */
public class MensajeNotificaPosTropas extends Mensaje {

	public byte tropas[][];
	public byte tropasElite[][];

	// se guardan copias: el semaforo pasa siempre sus propias tablas, y un flujo que
	// ya envio un objeto solo vuelve a enviar una referencia a el
	public MensajeNotificaPosTropas( byte tropas[][], byte tropasElite[][]) {
		this.tropas = new byte[ tropas.length][];
		this.tropasElite = new byte[ tropasElite.length][];

		for ( int i=0; i<tropas.length; i++) {
			this.tropas[ i] = tropas[ i].clone();
			this.tropasElite[ i] = tropasElite[ i].clone();
		}
	}
}
