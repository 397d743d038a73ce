package rendavex;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** Arranca el servidor como el README, en una carpeta temporal y un puerto libre */
public abstract class PruebaServidor {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	Process servidor;
	int puerto;

	/** java rendavex.Servidor PUERTO args... ; espera a que escuche */
	void arranca( String... args) throws Exception {
		if ( puerto == 0) {
			ServerSocket libre = new ServerSocket( 0);
			puerto = libre.getLocalPort();
			libre.close();
		}

		List<String> orden = new ArrayList<String>( Arrays.asList( 
				System.getProperty( "java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty( "java.class.path"), "rendavex.Servidor", "" + puerto));
		orden.addAll( Arrays.asList( args));

		servidor = new ProcessBuilder( orden).directory( carpeta.getRoot())
				.redirectError( Redirect.INHERIT).start();
		BufferedReader salida = new BufferedReader( new InputStreamReader( servidor.getInputStream()));
		assertEquals( "Listening on port " + puerto, salida.readLine());
	}

	/** partida del Emperor (clave p0), Harkonnen (p3) y Bene Gesserit (p5); invitados con inv */
	void nuevaPartida() throws Exception {
		arranca( "inv", "p0", "-", "-", "p3", "-", "p5");
	}

	Cliente conecta( int faccion) throws Exception {
		return new Cliente( puerto, faccion, "p" + faccion, null);
	}

	@After
	public void para() throws InterruptedException {
		if ( servidor != null) {
			servidor.destroy();
			servidor.waitFor(); // antes de que se borre su carpeta
		}
	}
}
