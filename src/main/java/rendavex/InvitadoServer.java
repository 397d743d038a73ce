package rendavex;

import java.io.IOException;
import java.io.ObjectInputStream;

/** Hilo que lee los mensajes de un invitado: solo se pasan al semaforo los de chat */
public class InvitadoServer extends Thread {

	byte invitado;
	ObjectInputStream is;
	Semaforo semaforo;

	public InvitadoServer( byte invitado, ObjectInputStream is, Semaforo semaforo) {
		this.invitado = invitado;
		this.is = is;
		this.semaforo = semaforo;
	}

	public void run() {
		Object msg;

		try {
			while ( true) {
				msg = is.readObject();
				if ( msg instanceof MensajeTexto)
					semaforo.ejecuta( (Mensaje) msg, null, null, null, invitado, true);
			}
		}
		catch ( IOException | ClassNotFoundException e) {
			// el invitado se ha ido: el semaforo libera su sitio cuando falle un envio
		}
	}
}
