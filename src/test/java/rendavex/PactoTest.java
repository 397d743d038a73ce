/*
 * Tests deals in two ways: through a running server, where the Emperor proposes, the Harkonnen
 * reviews, approves and reveals, then rejects a second deal; and directly on VectorPactos, to
 * check that it walks deals in id order and leaves approved deals out of the pending search.
 */
package rendavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** Pactos: propuesta, aprobacion, revelacion y rechazo, y su recorrido en VectorPactos */
public class PactoTest extends PruebaServidor {

	@Test
	public void proponerAceptarRevelarRechazar() throws Exception {
		nuevaPartida();
		Cliente emp = conecta( 0);
		Cliente har = conecta( 3);
		Cliente bg = conecta( 5);
		emp.espera( "Bene Gesserit has reconnected");
		boolean empHar[] = { true, false, false, true, false, false };

		emp.envia( new MensajePacto( "Spice for peace", empHar));
		har.espera( "A deal has been proposed to you.");
		// Id -1 with sig 1 asks for the first pending deal whose id is above -1, so it gets the
		// lowest one.
		har.envia( new MensajePedirPacto( -1, 1));
		Pacto p = har.espera( MensajeRevisarPacto.class).pacto;
		assertEquals( "Spice for peace", p.texto);

		har.envia( new MensajePactoAceptReject( p.id, true));
		// The first deal gets id 0, so the approval notice and the later reveal both carry this
		// text.
		String texto = "Deal 0 between Emperor Harkonnen :\nSpice for peace";
		emp.espera( "A deal in wich you are involved has been aproved\n" + texto);
		har.envia( new MensajePedirPactoAceptado( -1, 1));
		assertEquals( p.id, har.espera( MensajeRevelarPacto.class).pacto.id);
		har.envia( new MensajeRealizarRevelarPacto( p.id));
		bg.espera( "A deal is revealed to all players:\n" + texto);

		emp.envia( new MensajePacto( "Fremen next", empHar));
		har.espera( "A deal has been proposed to you.");
		har.envia( new MensajePedirPacto( -1, 1));
		har.envia( new MensajePactoAceptReject( har.espera( MensajeRevisarPacto.class).pacto.id, false));
		// The rejected deal is the second one proposed, so its text starts with Deal 1.
		emp.espera( "A deal in wich you were involved has been rejected\nDeal 1 between");
		har.envia( new MensajePedirPacto( -1, 1));
		har.espera( "There is no deal waiting for your aproval.");
	}

	@Test
	public void recorridoEnOrdenDeId() {
		boolean todos[] = { true, true, true, true, true, true };
		boolean sinFremen[] = { true, false, true, true, true, true };
		Pacto p0 = new Pacto( "a", todos, 0);
		Pacto p1 = new Pacto( "b", sinFremen, 1);
		Pacto p2 = new Pacto( "c", todos, 2);
		VectorPactos v = new VectorPactos();
		// Adding them in the order 2, 0, 1 makes vector order differ from id order, so the search
		// must compare ids rather than positions.
		v.addPacto( p2); // los aceptados no quedan en orden de id
		v.addPacto( p0);
		v.addPacto( p1);

		assertSame( p0, v.obtenerAceptado( -1, 1, 0));
		assertSame( p1, v.obtenerAceptado( 0, 1, 0));
		// Faction 1 is not in p1, so for the Fremen the next deal after 0 is p2.
		assertSame( p2, v.obtenerAceptado( 0, 1, 1));
		assertSame( p1, v.obtenerAceptado( 2, -1, 0));
		assertNull( v.obtenerAceptado( 2, 1, 0));

		// After faction 0 approves p1, the pending search no longer finds p1, even by exact id,
		// and the next pending deal after 0 becomes p2.
		p1.aceptado[ 0] = true;
		assertNull( v.obtenerPendiente( 1, 0, 0));
		assertSame( p2, v.obtenerPendiente( 0, 1, 0));
		v.eliminar( 2);
		assertNull( v.obtenerPendiente( 0, 1, 0));
	}
}
