package rendavex;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/** Hace de cliente de una faccion o de un invitado, por loopback */
class Cliente {

	Socket s;
	ObjectOutputStream os;
	ObjectInputStream is;
	List<String> textos = new ArrayList<String>(); // los de cada MensajePropagado leido

	Cliente( int puerto, int faccion, String passwd, String nombre) throws IOException {
		s = new Socket( "localhost", puerto);
		s.setSoTimeout( 10000);
		os = new ObjectOutputStream( s.getOutputStream());
		is = new ObjectInputStream( s.getInputStream());
		envia( new MensajeConexion( (byte) faccion, passwd, nombre));
	}

	void envia( Mensaje m) throws IOException {
		os.writeObject( m);
		os.flush();
	}

	/** lee hasta el primer mensaje de la clase c */
	<T> T espera( Class<T> c) throws Exception {
		while ( true) {
			Object o = is.readObject();

			if ( o instanceof MensajePropagado)
				textos.add( ((MensajePropagado) o).msg);
			if ( c.isInstance( o))
				return c.cast( o);
		}
	}

	/** lee hasta el primer texto que empieza por inicio */
	MensajePropagado espera( String inicio) throws Exception {
		while ( true) {
			MensajePropagado m = espera( MensajePropagado.class);
			if ( m.msg.startsWith( inicio))
				return m;
		}
	}

	/** lo que sigue a inicio en el primer texto que empieza por el */
	String resto( String inicio) throws Exception {
		return espera( inicio).msg.substring( inicio.length());
	}
}
