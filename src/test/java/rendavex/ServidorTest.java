/*
 * Runs the server as a separate process and checks connections through Cliente: password and seat
 * checks, guests limited to chat, public and private chat, a reconnect that keeps earlier spice,
 * and an end that saves the game so that a restart with only the port carries on.
 */
package rendavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Arranque, conexiones de facciones e invitados, chat, reconexion y fin */
public class ServidorTest extends PruebaServidor {

	@Test
	public void conexion() throws Exception {
		nuevaPartida();
		Cliente emp = conecta( 0);
		emp.espera( "Emperor has reconnected");
		conecta( 3);
		emp.espera( "Harkonnen has reconnected");

		// A wrong password, a seat already in use and a faction left out with '-' all get the same
		// refusal.
		new Cliente( puerto, 5, "p3", null).espera( "Wrong passwd or already connected");
		conecta( 0).espera( "Wrong passwd or already connected");

		new Cliente( puerto, 1, "p1", null).espera( "Wrong passwd or already connected"); // el Fremen no juega
		conecta( 5);
		emp.espera( "Bene Gesserit has reconnected");
	}

	@Test
	public void invitado() throws Exception {
		nuevaPartida();
		Cliente emp = conecta( 0);
		Cliente ana = new Cliente( puerto, 7, "inv", "Ana");
		emp.espera( "A guest called Ana has entered the chatroom");

		ana.envia( new MensajeEspecia( 5)); // se descarta: un invitado solo charla
		ana.envia( new MensajeTexto( "hello", true, null));
		MensajePropagado m = emp.espera( "[Ana]");
		assertEquals( "[Ana]    hello", m.msg);
		// Faction 7 marks a guest as the sender, and the guest's name appears in brackets.
		assertEquals( 7, m.faccion);

		ana.s.close(); // su sitio se libera al fallarle un envio, y se sigue
		// The first write to a closed peer can still succeed, so a second send gives the server a
		// write that fails.
		emp.envia( new MensajeTexto( "bye", true, null));
		emp.envia( new MensajeTexto( "bye", true, null));
		emp.espera( "The guest calledAna has been disconnected");

		emp.envia( new MensajeOrdenSimple( 10));
		// The server still answers after the guest leaves, with the Emperor's spice at 0.
		assertEquals( "Status : Spice 0", emp.espera( "Status : ").msg);
	}

	@Test
	public void chat() throws Exception {
		nuevaPartida();
		Cliente emp = conecta( 0);
		Cliente har = conecta( 3);
		Cliente bg = conecta( 5);
		emp.espera( "Bene Gesserit has reconnected");

		emp.envia( new MensajeTexto( "secret", false, new boolean[] { false, false, false, false, false, true }));
		emp.envia( new MensajeTexto( "hi all", true, null));
		assertEquals( 0, bg.espera( "secret").faccion);
		bg.espera( "hi all");
		assertEquals( 0, har.espera( "hi all").faccion);
		assertFalse( har.textos.contains( "secret"));
	}

	@Test
	public void reconexion() throws Exception {
		nuevaPartida();
		Cliente emp = conecta( 0);
		Cliente har = conecta( 3);
		emp.espera( "Harkonnen has reconnected");
		emp.envia( new MensajeEspecia( 3));
		emp.espera( "Emperor gets 3 spice");

		emp.s.close();
		har.espera( "The Emperor has been disconnected");
		// The reconnected client is expected to receive earlier notices again, including the spice
		// gained before the disconnect.
		conecta( 0).espera( "Emperor gets 3 spice");
		har.espera( "Emperor has reconnected");
	}

	@Test
	public void terminaYSigue() throws Exception {
		nuevaPartida();
		Cliente emp = conecta( 0);
		emp.envia( new MensajeEspecia( 7));
		emp.espera( "Emperor gets 7 spice");

		OutputStream entrada = servidor.getOutputStream();
		entrada.write( "end\n".getBytes());
		entrada.flush();
		// Writing "end" to the server's standard input must make the process exit within 10
		// seconds.
		assertTrue( servidor.waitFor( 10, TimeUnit.SECONDS));

		arranca(); // solo el puerto: sigue la partida de save<puerto>
		emp = conecta( 0);
		emp.envia( new MensajeOrdenSimple( 10));
		// The 7 spice gained before "end" is still there after the restart.
		assertEquals( "Status : Spice 7", emp.espera( "Status : ").msg);
	}
}
