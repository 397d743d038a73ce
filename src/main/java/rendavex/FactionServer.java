package rendavex;

import java.io.IOException;
import java.io.ObjectInputStream;

/** Hilo que lee los mensajes de una faccion conectada y los pasa al semaforo */
public class FactionServer extends Thread {

	byte faccion;
	ObjectInputStream is;
	Semaforo semaforo;

	public FactionServer( byte faccion, ObjectInputStream is, Semaforo semaforo) {
		this.faccion = faccion;
		this.is = is;
		this.semaforo = semaforo;
	}

	public void run() {
		try {
			while ( true)
				semaforo.ejecuta( (Mensaje) is.readObject(), null, null, null, faccion, false);
		}
		catch ( IOException | ClassNotFoundException e) {
			// el cliente se ha ido: si el puesto sigue siendo de este hilo se libera,
			// como en Semaforo.enviaMsg, y se avisa a todos
			synchronized ( semaforo) {
				if ( semaforo.faccionServer[ faccion] != this)
					return;

				try {
					semaforo.socketFaccion[ faccion].close();
				}
				catch ( IOException e1) {}

				semaforo.osFaccion[ faccion] = null;
				semaforo.socketFaccion[ faccion] = null;
				semaforo.faccionServer[ faccion] = null;

				semaforo.enviaMsgTodos( new MensajePropagado( 
						"The " + Mensaje.nombreFaccion[ faccion] +
						" has been disconnected", 6, true));
			}
		}
	}
}
