/*
 * Tests how the server handles each game order while running with the Emperor and the Harkonnen
 * connected before every test. The Emperor, or a Bene Gesserit that connects later, sends one
 * message, and the test reads both the private reply to the sender and the notice the other player
 * gets.
 */
package rendavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

/** Lo que Semaforo.ejecuta hace con cada mensaje de una faccion, por el servidor en marcha */
public class PartidaTest extends PruebaServidor {

	Cliente emp;
	Cliente har;

	@Before
	public void empieza() throws Exception {
		nuevaPartida();
		emp = conecta( 0);
		har = conecta( 3);
		// Waiting here for the Harkonnen notice ensures both clients are in before a test sends
		// anything.
		emp.espera( "Harkonnen has reconnected");
	}

	@Test
	public void traidores() throws Exception {
		emp.envia( new MensajeOrdenSimple( 0));
		har.espera( "Traitors in your pay are : ");
		byte t[] = emp.espera( MensajeTraidores.class).traidores;

		assertEquals( 4, t.length);
		for ( int i=0; i<4; i++) {
			// The test takes index / 5 as the owning faction, and only 0, 3 and 5 play in
			// nuevaPartida; for example 17 / 5 = 3, a Harkonnen leader.
			assertTrue( "de una faccion que juega", (t[ i] / 5 == 0) || (t[ i] / 5 == 3) || (t[ i] / 5 == 5));
			for ( int j=0; j<i; j++)
				assertNotEquals( t[ j], t[ i]);
		}

		emp.envia( new MensajeTraidorElegido( (byte) 2));
		har.espera( "Emperor has choosen a traitor in his pay");
		// The second choice is refused, so the reveal sent with position 0 is expected to name
		// t[2], the first pick.
		emp.envia( new MensajeTraidorElegido( (byte) 1));
		emp.espera( "You have already chosen the traitor in your pay");
		emp.envia( new MensajeRevelaTraidor( (byte) 0));
		assertEquals( Semaforo.lideres[ t[ 2]], har.resto( "The Emperor player reveals a traitor in his pay : "));
	}

	@Test
	public void tormenta() throws Exception {
		emp.envia( new MensajeOrdenSimple( 1));
		MensajePosicionTormenta p = har.espera( MensajePosicionTormenta.class);
		// A new game starts the storm in sector 1, and the storm moves to one of the 18 sectors,
		// 0-17.
		assertEquals( 1, p.antigua);
		assertTrue( (p.nueva >= 0) && (p.nueva < 18));

		emp.envia( new MensajeOrdenSimple( 2));
		String prevision = emp.espera( "The storm will move ").msg;
		// Stripping every non-digit leaves the predicted move, which must be 1-6.
		int n = Integer.parseInt( prevision.replaceAll( "\\D", ""));
		assertTrue( (n >= 1) && (n <= 6));
		har.espera( "Emperor predict the storm");

		// Order 12 repeats the prediction to the others, and it must match the text the Emperor
		// got.
		emp.envia( new MensajeOrdenSimple( 12));
		assertEquals( prevision, har.espera( "The storm will move ").msg);

		emp.envia( new MensajeControlClima( 4));
		MensajePosicionTormenta q = har.espera( MensajePosicionTormenta.class);
		assertEquals( p.nueva, q.antigua);
		// Weather control moves on from the last position by the given amount and wraps at 18, so
		// 16 plus 4 lands on 2.
		assertEquals( (p.nueva + 4) % 18, q.nueva);
	}

	@Test
	public void cartasTraicion() throws Exception {
		emp.envia( new MensajeOrdenSimple( 3));
		Object mano[] = emp.espera( MensajeCarta.class).cartas;
		assertEquals( 1, mano.length);
		// The hand holds Byte indices into nombreCartaTraicion.
		String carta = Semaforo.nombreCartaTraicion[ (Byte) mano[ 0]];
		emp.espera( "Card drawn : " + carta);
		har.espera( "Emperor has drawn a treachery card");

		emp.envia( new MensajeOrdenSimple( 7));
		har.espera( "The treachery deck has been prescienced by the Emperor player");
		assertTrue( Arrays.asList( Semaforo.nombreCartaTraicion).contains( emp.resto( "Prescineced card : ")));

		emp.envia( new MensajeDescartarTraicion( (byte) 0));
		har.espera( "The Emperor has discarded : " + carta);
	}

	@Test
	public void cartasEspecia() throws Exception {
		List<String> nombres = Arrays.asList( Semaforo.nombreCartaEspecia);

		// Before any spice draw the deck cannot be foreseen; order 4 reshuffles and draws, and
		// after that order 5 works.
		emp.envia( new MensajeOrdenSimple( 5));
		har.espera( "The spice deck can't be presciencied because is empty");

		emp.envia( new MensajeOrdenSimple( 4));
		har.espera( "The spice deck has been resufled");
		String carta = har.resto( "Spice card drawn : ");
		assertTrue( nombres.contains( carta));

		emp.envia( new MensajeOrdenSimple( 5));
		assertTrue( nombres.contains( emp.resto( "The prescienced card is : ")));

		emp.envia( new MensajeOrdenSimple( 8));
		har.espera( "The last spice card \"" + carta + "\" was reshuffled in the spice deck");
	}

	@Test
	public void prediccionBG() throws Exception {
		Cliente bg = conecta( 5);

		bg.envia( new MensajePrediccionBG( (byte) 3, (byte) 4));
		har.espera( "Bene Gesserit has made her prediction");
		bg.envia( new MensajeOrdenSimple( 6));
		// Faction 3 and turn 4 from the prediction come back as Harkonnen turn 4.
		har.espera( "Bene Gesserit reveals her prediction : Harkonnen turn 4");
	}

	@Test
	public void especia() throws Exception {
		emp.envia( new MensajeEspecia( 10));
		har.espera( "Emperor gets 10 spice");
		// Spending 11 after gaining 10 is refused, so 10 remain; after giving 4 to the Harkonnen,
		// the status shows 6.
		emp.envia( new MensajeEspecia( -11));
		emp.espera( "You don't have that much spice");

		emp.envia( new MensajeTransferenciaPrivada( 4, (byte) 3));
		har.espera( "A private transfer of spice has been done from Emperor to Harkonnen");
		har.espera( "You have gotten 4 spice from Emperor");

		emp.envia( new MensajeOrdenSimple( 10));
		assertEquals( "Status : Spice 6", emp.espera( "Status : ").msg);
	}

	@Test
	public void puntos() throws Exception {
		emp.envia( new MensajeOrdenSimple( 11));
		String lineas[] = emp.espera( "Dot positions:").msg.split( "\n");
		int juegan[] = { 0, 3, 5 };
		Set<String> puntos = new HashSet<String>();

		// The message has one heading line plus one line per playing faction, so 1 + 3 = 4, and
		// each faction sits on a different entry of nombrePosicion.
		assertEquals( 4, lineas.length);
		for ( int i=0; i<3; i++) {
			String l[] = lineas[ i + 1].split( " : ");
			assertEquals( "  " + Mensaje.nombreFaccion[ juegan[ i]], l[ 0]);
			puntos.add( l[ 1]);
		}
		assertEquals( 3, puntos.size());
		assertTrue( Arrays.asList( Servidor.nombrePosicion).containsAll( puntos));
	}

	@Test
	public void liderAleatorio() throws Exception {
		emp.envia( new MensajeLiderAleatorio( new boolean[ 5])); // ninguno seleccionado: no se hace nada
		emp.envia( new MensajeLiderAleatorio( new boolean[] { false, true, false, true, false }));
		String m = har.resto( "Emperor chooses randomly \"");
		// After the opening quote comes the chosen name, then the closing quote and the selected
		// leaders 1 and 3, each followed by a space.
		String de = "\" from : " + Semaforo.lideres[ 1] + ' ' + Semaforo.lideres[ 3] + ' ';

		assertTrue( m, m.equals( Semaforo.lideres[ 1] + de) || m.equals( Semaforo.lideres[ 3] + de));
	}

	@Test
	public void planBatalla() throws Exception {
		emp.envia( new MensajePlanBatalla( (byte) 5, (byte) 2, Semaforo.VENENO, (byte) -1, (byte) 1, false));
		har.espera( "The Emperor has submitted a battle plan");

		emp.envia( new MensajeRevelaPlanParcial( 3));
		har.espera( "The Emperor player reveals a part of the battle plan : defense : NONE");

		emp.envia( new MensajeOrdenSimple( 9));
		// Fuerza counts half troops, so 5 prints as 2.5; leader 1 and VENENO print as their names.
		assertEquals( " The Emperor player reveals the battle plan : strength : 2.5 spice : 2" +
				" leader : Emp. Captain Aramsham 5 weapon : Poison", har.espera( " The Emperor").msg);
	}

	@Test
	public void tropas() throws Exception {
		emp.envia( new MensajeMoverTropas( (byte) 87, (byte) 5, (byte) 16, (byte) 0)); // solo hay 15
		emp.envia( new MensajeMoverTropas( (byte) 87, (byte) 5, (byte) 10, (byte) 2));
		har.espera( "Emperor moves 10(2) troops from Reserves to Carthag-11");
		MensajeNotificaPosTropas p = har.espera( MensajeNotificaPosTropas.class);
		// The Emperor starts with 15 troops and 5 elite in zone 87, the reserves, so moving 10 and
		// 2 leaves 5 and 3, which also shows the 16-troop move changed nothing; the Harkonnen keep
		// 20.
		assertEquals( 5, p.tropas[ 0][ 87]);
		assertEquals( 3, p.tropasElite[ 0][ 87]);
		assertEquals( 10, p.tropas[ 0][ 5]);
		assertEquals( 2, p.tropasElite[ 0][ 5]);
		assertEquals( 20, p.tropas[ 3][ 87]);

		// Moving all 10 normal troops empties zone 5.
		emp.envia( new MensajeMoverTropas( (byte) 5, (byte) 6, (byte) 10, (byte) 0));
		p = har.espera( MensajeNotificaPosTropas.class);
		assertEquals( 0, p.tropas[ 0][ 5]);
		assertEquals( 10, p.tropas[ 0][ 6]);
	}
}
