package rendavex;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;

/** Arranque del servidor: una partida nueva, o la guardada en el archivo "save" + puerto */
public class Servidor {

	// los seis puntos de los jugadores alrededor del tablero
	public static final String nombrePosicion[] = {
		"Sector 1",
		"Sector 4",
		"Sector 7",
		"Sector 10",
		"Sector 13",
		"Sector 16"
	};

	// tropas de cada faccion en las reservas al empezar; el resto hasta 20 son de elite
	static final byte tropasIniciales[] = { 15, 17, 20, 20, 20, 20 };

	public static void main( String args[]) throws Exception {

		int i;
		final Semaforo semaforo;

		if ( (args.length != 1) && (args.length != 8) ) {
			System.err.println( "Usage: Servidor PORT [GUEST_PASSWORD PASSWORD_0 ... PASSWORD_5]  ('-' leaves a faction out)");
			System.exit( 1);
		}
		int puerto = Integer.parseInt( args[ 0]);

		if ( args.length == 1) { // se sigue la partida guardada
			ObjectInputStream ois = new ObjectInputStream( new FileInputStream( "save" + puerto));
			semaforo = (Semaforo) ois.readObject();
			ois.close();

			for ( i=0; i<Semaforo.MAX_INVITADOS; i++)
				semaforo.nombreInvitado[ i] = null; // sus conexiones ya no existen
		}
		else {
			semaforo = new Semaforo();
			semaforo.puerto = puerto;
			semaforo.passwdInvitados = args[ 1];
			semaforo.passwd = new String[ 6];
			semaforo.osFaccion = new ObjectOutputStream[ 6];
			semaforo.socketFaccion = new Socket[ 6];
			semaforo.posicion = new byte[ 6];

			// cada faccion que juega en un punto distinto, al azar
			Byte puntos[] = { 0, 1, 2, 3, 4, 5 };
			Collections.shuffle( Arrays.asList( puntos));

			for ( i=0; i<6; i++) {
				semaforo.juega[ i] = !args[ i + 2].equals( "-");
				semaforo.posicion[ i] = -1;

				if ( semaforo.juega[ i]) {
					semaforo.passwd[ i] = args[ i + 2];
					semaforo.posicion[ i] = puntos[ i];
					semaforo.tropas[ i][ 87] = tropasIniciales[ i];
					semaforo.tropasElite[ i][ 87] = (byte) (20 - tropasIniciales[ i]);
				}
			}
		}

		ServerSocket ss = new ServerSocket( puerto);
		System.out.println( "Listening on port " + puerto);

		// la linea "end" termina la partida
		new Thread( () -> {
			BufferedReader entrada = new BufferedReader( new InputStreamReader( System.in));
			String linea;

			try {
				while ( (linea = entrada.readLine()) != null)
					if ( linea.trim().equals( "end")) {
						semaforo.terminar();
						System.exit( 0);
					}
			}
			catch ( IOException e) {}
		}).start();

		while ( true) {
			Socket s = ss.accept();

			try {
				ObjectOutputStream os = new ObjectOutputStream( s.getOutputStream());
				ObjectInputStream is = new ObjectInputStream( s.getInputStream());
				MensajeConexion conexion = (MensajeConexion) is.readObject();

				semaforo.ejecuta( conexion, s, is, os, conexion.faccion, false);
			}
			catch ( Exception e) {
				// conexion fallida, o que no empieza por MensajeConexion
				s.close();
			}
		}
	}
}
