/*
 * Holds the whole state of one running game (factions, guests, spice, both card decks, traitors,
 * storm, battle plans, deals and troop counts) and handles client messages one at a time through
 * the synchronized ejecuta. Each message is dispatched by its runtime type, updates the shared
 * arrays, and is answered through enviaMsgTodos (all factions and guests) or enviaMsg (one
 * recipient). Text messages sent to factions are also logged in registroMsg, so a faction that
 * reconnects gets its messages replayed through reenviaMsg. After most messages ejecuta writes the
 * whole object to the file "save" plus the port. Before that write it detaches the threads,
 * streams and sockets, which cannot be serialized, and it restores them afterwards. A failed write
 * to any client closes that connection, clears its slots and announces the disconnection to
 * everyone.
 */
package rendavex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Vector;

/**
 * Serializable lets guardarEstado store the whole game with one writeObject of this object, pacts
 * and logged messages included, while the connection fields are blanked for the duration of the
 * write.
 */
public class Semaforo implements Serializable {

	/**
	 * In this class it only builds the save file name, "save" followed by this number.
	 */
	int puerto;
	/**
	 * Once true, ejecuta, enviaMsgTodos, enviaMsg and reenviaMsg return at once, so nothing
	 * changes, is sent or is saved; terminar is what sets it.
	 */
	boolean juegoTerminado;
	/**
	 * Per-faction flag; enviaMsgTodos logs a broadcast text for a faction only when its flag is
	 * true, and the constructor starts all six at false.
	 */
	boolean juega[]; 
	/**
	 * A non-null slot marks the faction as connected, and a second connection for the same faction
	 * is refused until a failed send or terminar clears it.
	 */
	FactionServer faccionServer[]; // de servidor
	/**
	 * Indexed by the same guest slot as nombreInvitado, osInvitado and socketInvitado.
	 */
	InvitadoServer invitadoServer[]; // de servidor
	/**
	 * A null name marks a free guest slot; a new guest takes the lowest free index, and the name
	 * is cleared when a send to that guest fails. guardarEstado does not blank the names, so they
	 * are written with the game.
	 */
	String nombreInvitado[];
	/**
	 * One output stream per faction; a failed write closes it and sets it to null, and null
	 * entries are skipped when sending.
	 */
	ObjectOutputStream osFaccion[];  // de servidor
	ObjectOutputStream osInvitado[];  // de servidor
	/**
	 * Kept so that the socket and its input stream can be closed when a send to that client fails.
	 */
	Socket socketInvitado[];  // de servidor
	Socket socketFaccion[];  // de servidor
	/**
	 * A null password marks a faction as not taking part: connections for it are refused, and the
	 * traitor deal neither serves it nor draws its leaders.
	 */
	String passwd[];
	/**
	 * Shared password for every guest, checked when a connection message carries faction code 7.
	 */
	String passwdInvitados;
	/**
	 * Stays null until order 0 deals traitors. Each row then holds four indices into lideres,
	 * computed as faction*5 + leader, or null for a faction without a password. After
	 * MensajeTraidorElegido the row shrinks to one entry, and that length change is how a second
	 * choice is detected.
	 */
	byte [][] traidores = null; // [faccion][4] 
	/**
	 * Stored by MensajePrediccionBG and only shown to everyone by order 6.
	 */
	byte prediccionBGTurno;
	byte prediccionBGFaccion;
    /**
     * Zero means no roll has been made yet, which makes order 1 roll the larger opening move;
     * after each storm move it is re-rolled to 1..6 so that orders 2 and 12 can reveal it in
     * advance.
     */
    byte proximoMovTormenta = 0;
    /**
     * Storm sector, kept in 0..17 by the modulo after each move; the previous value goes to
     * antiguaPosicionTormenta for MensajePosicionTormenta.
     */
    byte posicionTormenta = 1;
    byte antiguaPosicionTormenta = 1;
    /**
     * Spice per faction; MensajeEspecia changes it by a signed amount and undoes any change that
     * would leave it below zero.
     */
    int especia[]; // 6
	/**
	 * Draw piles and discards hold Byte card codes; the constructor puts every card in the
	 * discards and leaves the draw piles empty, so the first draw of each kind shuffles.
	 */
	Vector cartasTraicionBaraja; // 33
	Vector cartasTraicionDescarte; // 33
	/**
	 * One hand per faction in draw order; the positions in MensajeDescartarTraicion refer to this
	 * order.
	 */
	Vector cartasTraicionJugador[]; // 6
	Vector cartasEspeciaBaraja; // 21
	Vector cartasEspeciaDescarte; // 21
	/**
	 * A pending deal waits here until every involved faction accepts it and then moves to
	 * pactosAceptados; a rejection removes it.
	 */
	VectorPactos pactosPendientes;
	VectorPactos pactosAceptados;
	/**
	 * Id for the next proposed deal; it grows by one per proposal.
	 */
	int ultimoIdPacto;
	/**
	 * Battle plan per faction, overwritten by each MensajePlanBatalla and read back by order 9 and
	 * MensajeRevelaPlanParcial. In arma, defensa and lider -1 means none, and lider 30 stands for
	 * a cheap hero rather than an index into lideres.
	 */
	byte planEspecia[]; // de servidor
	byte planFuerza[]; // de servidor
	byte planArma[]; // de servidor
	byte planDefensa[]; // de servidor
	byte planLider[]; // de servidor
	boolean planKwisatz[]; // de servidor
    /**
     * Index into Servidor.nombrePosicion per faction; order 11 skips factions holding -1.
     */
    byte posicion[]; // de servidor, [ faccion ]
	/**
	 * Each entry is an Object[2]. The index is a Byte when enviaMsgTodos logs it and an Integer
	 * when enviaMsg logs it, which is why the replay reads it through Number.
	 */
	Vector registroMsg; // { MensajePropagado, faccion }, se reenvian a la faccion
                        // cuando se vuelve a conectar
	byte tropas[][]; // [ faccion ][ zona ]
	byte tropasElite[][]; // [ faccion ][ zona ]
	/**
	 * Size of every guest array; once every slot holds a name, further guests get the refusal
	 * message.
	 */
	public static final int MAX_INVITADOS = 1000;

	/**
	 * Thirty leaders in blocks of five per faction, so leader i of faction f sits at f*5 + i.
	 * Traitor indices, random picks and planLider rely on this layout. Example: faction 1, leader
	 * 2 gives index 7, "Fre. Ortheym 5".
	 */
	public static final String lideres[] = {
		"Emp. Count Hasamir Fenring 6",
		"Emp. Captain Aramsham 5",
		"Emp. Caid 3",
		"Emp. Burseg 3",
		"Emp. Bashar 2",

		"Fre. Stilgar 7",
		"Fre. Chani 6",
		"Fre. Ortheym 5",
		"Fre. Shadout Mapes 3",
		"Fre. Jamis 2",

		"Atr. Thufir Hawat 5",
		"Atr. Lady Jessica 5",
		"Atr. Gurney Halleck 4",
		"Atr. Duncan Idaho 2",
		"Atr. Dr. Yueh 1",

		"Har. Feyd-Rautha 6",
		"Har. Beast Rabban 4",
		"Har. Piter DeVries 3",
		"Har. Cpt. Nefud 2",
		"Har. Umman Kudu 1",

		"Gui. Staban Tuek 5",
		"Gui. Esmar Tuek 3",
		"Gui. Master Bewt 3",
		"Gui. Soo Soo Sook 2",
		"Gui. Guild Rep 1",

		"B.G. Princess Irulan 5",
		"B.G. Mother Ramallo 5",
		"B.G. Alia 5",
		"B.G. Lady Fenring 5",
		"B.G. Wanna Marcus 5"
		};

	/**
	 * Treachery card codes, used as indices into nombreCartaTraicion and stored as Byte in the
	 * decks and hands.
	 */
	public static final byte PROYECTIL = 0;
	public static final byte ESCUDO = 1;
	public static final byte VENENO = 2;
	public static final byte SNOOPER = 3;
	public static final byte LASER = 4;
	public static final byte HEROE_BARATO = 5;
	public static final byte INUTIL = 6;
	public static final byte TRANCE = 7;
	public static final byte CONTROL_CLIMA = 8;
	public static final byte HAJR = 9;
	public static final byte GHOLA = 10;
	public static final byte ATOMICS = 11;
	public static final byte KARAMA = 12;
	
	public static final String nombreCartaTraicion[] = {
			"Projectile",
			"Shield",
			"Poison",
			"Snooper",
			"Lasegun",
			
			"Cheap Hero(ine)",
			"Worthless",
			"Truth Trance",
			"Weather Control",
			"Hajr",
			
			"Ghola",
			"Family Atomics",
		"Karama"
		};
	
	/**
	 * Code 0 is the only repeated spice card: the constructor adds six copies of it plus one of
	 * each code 1..15, 21 cards in total.
	 */
	public static final String nombreCartaEspecia[] = {
			"Shai-Hulud",
			"Cielago South 12",
			"Rock Outcroppings 6",
			"Broken Land 8",
			"South Mesa 10",
			
			"Habbanya Erg 8",
			"Hagga Basin 6",
			"The Great Flat 10",
			"Cielago North 8",
			"Habbany Ridge Flat 10",
			
			"OH Gap 6",
			"Sihaya Ridge 6",
			"The Minor Erg 8",
			"Funeral Plain 6",
			"Red Chasm 8",
			
			"Wind Pass North 6"
		};
	
	
	// Nombre desde el punto de vista de los jugadores
	public static final String nombreZona[] = {
			"Polar sink",
			"Broken land-11",
			"Oh gap-11",
			"Tsimpo-11",
			"Imperial basin-11",
			"Carthag-11",
			"Arsunt-11",
			
			"Broken land-12",
			"Plastic basin-12",
			"Tsimpo-12",
			"Hagga basin-12",
			"Arsunt-12",
			
			"Rock outcroppings-13",
			"Plastic basin-13",
			"Tsimpo-13",
			"Hagga basin-13",
			
			"Rock outcroppings-14",
			"Bight of the cliff-14",
			"Sietch tabr-14",
			"Plastic basin-14",
			"Wind pass-14",
			
			"Bight of the cliff-15",
			"Funeral Plain-15",
			"The great flat-15",
			"Wind pass-15",
			
			"The great flat-16",
			"Habbanya erg-16",
			"False wall west-16",
			"Wind pass-16",
			
			"Habbanya ridge flat-17",
			"Habbanya ridge sietch-17",
			"Habbanya erg-17",
			"False wall west-17",
			"Wind pass-17",
			"Wind pass north-17",
			
			"Habbanya ridge flat-18",
			"False wall west-18",
			"Cielago west-18",
			"Wind pass north-18",
			
			"Meridian-1",
			"Cielago west-1",
			"Cielago depression-1",
			"Cielago north-1",
			"Meridian-2",
			"Cielago south-2",
			"Cielago depression-2",
			
			"Cielago north-2",
			"Cielago south-3",
			"Cielago east-3",
			"Cielago depression-3",
			
			"Cielago north-3",
			"Cielago east-4",
			"South mesa-4",
			"False wall south-4",
			"Harg pass-4",
			
			"South mesa-5",
			"Tuek's sietch-5",
			"False wall south-5",
			"Pasty mesa-5",
			"The minor erg-5",
			"Harg pass-5",
			"False wall east-5",
			
			"South mesa-6",
			"Pasty mesa-6",	
			"The minor erg-6",
			"False wall east-6",
			
			"Red chasm-7",
			"Pasty mesa-7",	
			"The minor erg-7",
			"False wall east-7",
			
			"Gara kulon-8",
			"Pasty mesa-8",
			"The minor erg-8",
			"False wall east-8",
			"Shield wall-8",
			
			"Basin-9",
			"Oh gap-9",
			"Rim wall west-9",
			"Hole in the rock-9",
			"Shield wall-9",
			"Imperial basin-9",
			"False wall east-9",
			"Sihaya ridge-9",
			
			"Oh gap-10",
			"Arrakeen-10",
			"Imperial basin-10",
			"Bene tleilaxu tanks",
			"Reserves"
		};
	
	/**
	 * Eighteen x,y pairs, the same count as the storm sector values 0..17.
	 */
	public static final short posTormenta[][] = {
			{100, 519},
			{196, 562},
			{297, 571},
			{398, 561},
			{484, 514},
			{549, 434},
			{575, 345},
			{576, 235},
			{550, 141},
			{486, 66},
			{397, 19},
			{296, 16},
			{191, 23},
			{108, 64},
			{41, 146},
			{16, 238},
			{15, 347},
			{37, 440}
	};
	
	/**
	 * x,y pairs in the order of nombreZona; this class does not read them.
	 */
	public static final short[][] tropaPos = {
			{294, 328},
			
			{263, 52},
			
			{330, 39},
			{271, 91},
			{307, 185},
			{290, 140},
			{289, 208},
			{293, 65},
			{199, 103},
			
			{245, 111},
			{254, 184},
			{277, 236},
			{118, 123},
			{161, 148},
			
			{199, 145},
			{214, 204},
			{94, 142},
			{61, 197},
			
			{102, 188},
			{171, 228},
			{248, 266},
			{59, 224},
			{83, 249},
			
			{133, 277},
			{236, 283},
			{66, 319},
			{97, 354},
			
			{193, 321},
			{227, 308},
			{75, 413},
			
			{120, 413},
			{147, 360},
			{178, 370},
			{216, 342},
			{241, 330},
			
			{149, 495},
			{169, 424},
			{201, 427},
			{232, 377},
			
			{228, 528},
			{212, 456},
			{241, 458},
			{261, 402},
			{266, 531},
			
			{324, 538},
			{287, 472},
			{301, 409},
			{349, 518},
			{385, 515},
			
			{344, 460},
			{334, 403},
			{411, 473},
			{476, 476},
			{398, 418},
			
			{336, 343},
			{514, 434},
			{494, 403},
			{428, 386},
			{444, 357},
			{389, 338},
			
			{357, 332},
			{335, 315},
			{544, 348},
			{472, 336},
			{337, 306},
			
			{347, 301},
			{538, 262},
			{447, 270},
			{401, 277},
			{354, 282},
			
			{502, 164},
			{451, 219},
		    {373, 254},
			{343, 270},
			{395, 221},
		   
			{443, 103},
			{427, 31},
			{401, 133},
			{415, 161},
			{371, 212},
			
			{346, 218},
			{329, 257},
			{473, 123},
			{364, 52},
			{384, 107},
			
			{334, 189}
	};
	
	/**
	 * Each zone gets a list of points, and each list here holds one point. The leading entries
	 * repeat tropaPos in the same order, and two further entries follow for the tanks and the
	 * reserves.
	 */
	public static final short detectorZona[][ ][ ] = {
			{{294, 328}},
			{{263, 52}},
			{{330, 39}},
			{{271, 91}},
			{{307, 185}},
			{{290, 140}},
			{{289, 208}},
			{{293, 65}},
			{{199, 103}},
			{{245, 111}},
			{{254, 184}},
			{{277, 236}},
			{{118, 123}},
			{{161, 148}},
			{{199, 145}},
			{{214, 204}},
			{{94, 142}},
			{{61, 197}},
			{{102, 188}},
			{{171, 228}},
			{{248, 266}},
			{{59, 224}},
			{{83, 249}},
			{{133, 277}},
			{{236, 283}},
			{{66, 319}},
			{{97, 354}},
			{{193, 321}},
			{{227, 308}},
			{{75, 413}},
			{{120, 413}},
			{{147, 360}},
			{{178, 370}},
			{{216, 342}},
			{{241, 330}},
			{{149, 495}},
			{{169, 424}},
			{{201, 427}},
			{{232, 377}},
			{{228, 528}},
			{{212, 456}},
			{{241, 458}},
			{{261, 402}},
			{{266, 531}},
			{{324, 538}},
			{{287, 472}},
			{{301, 409}},
			{{349, 518}},
			{{385, 515}},
			{{344, 460}},
			{{334, 403}},
			{{411, 473}},
			{{476, 476}},
			{{398, 418}},
			{{336, 343}},
			{{514, 434}},
			{{494, 403}},
			{{428, 386}},
			{{444, 357}},
			{{389, 338}},
			{{357, 332}},
			{{335, 315}},
			{{544, 348}},
			{{472, 336}},
			{{337, 306}},
			{{347, 301}},
			{{538, 262}},
			{{447, 270}},
			{{401, 277}},
			{{354, 282}},
			{{502, 164}},
			{{451, 219}},
			{{373, 254}},
			{{343, 270}},
			{{395, 221}},
			{{443, 103}},
			{{427, 31}},
			{{401, 133}},
			{{415, 161}},
			{{371, 212}},
			{{346, 218}},
			{{329, 257}},
			{{473, 123}},
			{{364, 52}},
			{{384, 107}},
			{{334, 189}},
			{{59, 89}},		// tanques
			{{548, 70}}		// reservas
	};
	
	/**
	 * Six x,y pairs, as many as there are faction slots.
	 */
	public static final short[][] posTanques = {	{10, 135},
													{40, 135},
													{70, 135},
													{25, 104},
													{55, 104},
													{85, 104}
												};
	
	/**
	 * Sets up a fresh game: no faction playing, zero spice, empty hands and pacts, and all 33
	 * treachery and 21 spice cards in their discard piles.
	 */
	public Semaforo() {
		
		int i;
		
		juegoTerminado = false;
		
		juega = new boolean[ 6];
		for (i=0; i<6; i++)
			juega[ i] = false;
		
		especia = new int[ 6];
		for (i=0; i<6; i++)
			especia[ i] = 0;
	
		// The 33 and 21 are only initial capacities; a Vector grows past them.
		cartasTraicionBaraja = new Vector( 33);		// 33
	
		cartasTraicionDescarte = new Vector( 33);	// 33
		
		cartasTraicionJugador = new Vector[ 6];
		for (i=0; i<6; i++)
			cartasTraicionJugador[ i] = new Vector( 4, 4);
		
		// Counts per code: four each of codes 0..3, one laser, three cheap heroes, five worthless,
		// two trance, one each of codes 8..11 and two Karama, 33 in all.
		cartasTraicionDescarte.add( new Byte( PROYECTIL)); 
		cartasTraicionDescarte.add( new Byte( PROYECTIL)); 
		cartasTraicionDescarte.add( new Byte( PROYECTIL)); 
		cartasTraicionDescarte.add( new Byte( PROYECTIL));
		cartasTraicionDescarte.add( new Byte( ESCUDO)); 
		cartasTraicionDescarte.add( new Byte( ESCUDO));
		cartasTraicionDescarte.add( new Byte( ESCUDO)); 
		cartasTraicionDescarte.add( new Byte( ESCUDO));
		cartasTraicionDescarte.add( new Byte( VENENO)); 
		cartasTraicionDescarte.add( new Byte( VENENO));
		cartasTraicionDescarte.add( new Byte( VENENO)); 
		cartasTraicionDescarte.add( new Byte( VENENO));
		cartasTraicionDescarte.add( new Byte( SNOOPER)); 
		cartasTraicionDescarte.add( new Byte( SNOOPER));
		cartasTraicionDescarte.add( new Byte( SNOOPER)); 
		cartasTraicionDescarte.add( new Byte( SNOOPER));
		cartasTraicionDescarte.add( new Byte( LASER)); 
		cartasTraicionDescarte.add( new Byte( HEROE_BARATO));
		cartasTraicionDescarte.add( new Byte( HEROE_BARATO)); 
		cartasTraicionDescarte.add( new Byte( HEROE_BARATO));
		cartasTraicionDescarte.add( new Byte( INUTIL)); 
		cartasTraicionDescarte.add( new Byte( INUTIL));
		cartasTraicionDescarte.add( new Byte( INUTIL)); 
		cartasTraicionDescarte.add( new Byte( INUTIL));
		cartasTraicionDescarte.add( new Byte( INUTIL)); 
		cartasTraicionDescarte.add( new Byte( TRANCE));
		cartasTraicionDescarte.add( new Byte( TRANCE)); 
		cartasTraicionDescarte.add( new Byte( CONTROL_CLIMA));
		cartasTraicionDescarte.add( new Byte( HAJR)); 
		cartasTraicionDescarte.add( new Byte( GHOLA));
		cartasTraicionDescarte.add( new Byte( ATOMICS)); 
		cartasTraicionDescarte.add( new Byte( KARAMA));
		cartasTraicionDescarte.add( new Byte( KARAMA));
	
		cartasEspeciaBaraja = new Vector( 21);		// 21
	
		cartasEspeciaDescarte = new Vector( 21);	// 21
		
		for ( i=0; i<6; i++)  // seis cartas Shai-Hulud (0)
			cartasEspeciaDescarte.add( new Byte( (byte) 0));

		// Codes 1..15, one copy each; with the six zeros this makes 21.
		for ( i=1; i<16; i++)
			cartasEspeciaDescarte.add( new Byte( (byte) i));
		
		// Java zero-fills these; the -1 'none' markers only appear once a plan has been submitted.
		planEspecia = new byte[ 6];
		planFuerza = new byte[ 6];
		planArma = new byte[ 6];
		planDefensa = new byte[ 6];
		planLider = new byte[ 6];
		planKwisatz = new boolean[ 6];
		
		pactosPendientes = new VectorPactos();
		pactosAceptados = new VectorPactos();
		
		ultimoIdPacto = 0;
		
		// Starts with room for 1000 entries and grows by 500. Nothing here removes entries, so a
		// reconnection replay walks the whole history.
		registroMsg = new Vector( 1000, 500);
		
		// Both matrices are sized by nombreZona.length, which bounds the zone indices that
		// MensajeMoverTropas accepts.
		tropas = new byte [ 6][ nombreZona.length];  
		tropasElite = new byte [ 6][ nombreZona.length];
		
		faccionServer = new FactionServer[ 6];
		invitadoServer = new InvitadoServer[ MAX_INVITADOS];
		osInvitado = new ObjectOutputStream[ MAX_INVITADOS];
		nombreInvitado = new String[ MAX_INVITADOS];

        // All names null means every guest slot starts free.
        for ( i=0; i<MAX_INVITADOS; i++)
			nombreInvitado[ i] = null;

		socketInvitado = new Socket[ MAX_INVITADOS];
	}

	/**
	 * Synchronized, so messages from every faction and guest thread are handled one at a time
	 * against the shared state. s, is and os are only used by connection messages. f is the guest
	 * slot when esInvitado is true, which only text messages look at; every other message type
	 * treats f as a faction index.
	 */
	synchronized
	public void ejecuta( Mensaje msg, Socket s, 
		ObjectInputStream is, ObjectOutputStream os, int f, boolean esInvitado) {  

        int i, j, k;

		byte rand;
		StringBuffer sb;
		byte errores;
		
		// After terminar nothing is processed and nothing is saved.
		if ( juegoTerminado)
			return;

		if ( msg instanceof MensajeConexion) {
			
				MensajeConexion conexion = (MensajeConexion) msg;
				
				// Code 7 with the guest password takes the guest path. A code 7 with a wrong
				// password fails the range check below, because 7 is past the six faction slots,
				// and is refused.
				if ( (conexion.faccion == 7) &&
					passwdInvitados.equals( conexion.passwd) ) {
				
					i = 0;
					// Linear scan for the lowest free guest slot; i ends at MAX_INVITADOS when
					// none is free.
					while ( (i < MAX_INVITADOS) && (nombreInvitado[ i] != null) )
						i++;
					
					
					// When every slot is full the refusal is sent and control falls through to the
					// save at the end of ejecuta.
					if ( i == MAX_INVITADOS) { // estan todos llenos
						try {
		        			os.writeObject( new MensajePropagado("Wrong passwd or already connected",
										6, false));
						}
						catch( IOException ex) {}
					}
					else { // encontado un sitio libre
						nombreInvitado[ i] = conexion.nombre;
						
						// The guest thread reads from is, while writes to this guest go through
						// osInvitado at the same slot.
						invitadoServer[ i] = new InvitadoServer( (byte) i, is, this);

						socketInvitado[ i] = s; // me quedo con el socket para cerrarlo si hace falta
						osInvitado[ i] = os;
						
						invitadoServer[ i].start();

						// Returns right after the announcement, so admitting a guest does not
						// write the save file.
						enviaMsgTodos( new MensajePropagado( "A guest called " +
								conexion.nombre + " has entered the chatroom", 6, true )); 
						return;
					}
				}
				else if ( (conexion.faccion >= 0) && (conexion.faccion < faccionServer.length) &&
					(faccionServer[ conexion.faccion] == null) &&
					(passwd[ conexion.faccion] != null) &&
					passwd[ conexion.faccion].equals( conexion.passwd) ) {
					
					faccionServer[ conexion.faccion] = new FactionServer( conexion.faccion, is, this);
					socketFaccion[ conexion.faccion] = s; // me quedo con el socket para cerrarlo si hace falta
					osFaccion[ conexion.faccion] = os;
					faccionServer[ conexion.faccion].start();
					
					// se reenvian los mensajes registrados
					for ( i=0; i<registroMsg.size(); i++) {
						Object o[]  = (Object[]) registroMsg.get( i);
						if ( conexion.faccion == ((Number) o[ 1]).byteValue() )
							reenviaMsg( (MensajePropagado) o[ 0], conexion.faccion);
					}

					// This broadcast is itself logged, so later reconnections of playing factions
					// replay it as well.
					enviaMsgTodos( new MensajePropagado( 
						Mensaje.nombreFaccion[ conexion.faccion] +
						" has reconnected", 6, true ));

					// Saves here and returns, so the save at the end of ejecuta does not run a
					// second time.
					guardarEstado();
					return;
				}
				else {
					// A wrong password, an unknown faction code or an already connected faction
					// all get the same reply, and the state is still saved afterwards.
					try {
	        			os.writeObject( new MensajePropagado("Wrong passwd or already connected",
									6, false));
					}
					catch( IOException ex) {}
				}
			}
		else if (msg instanceof MensajeTexto) {  
			MensajeTexto strMsg = (MensajeTexto) msg;

				MensajePropagado msgToSend;
				
				// Faction text keeps the sender code f. Guest text is re-signed with sender code 7
				// and the guest name in front, in square brackets when public and round ones when
				// private. Example: a public "hi" from guest x becomes "[x]    hi".
				if ( esInvitado == false)
					msgToSend = new MensajePropagado( 
							strMsg.msg, 
							f, 
							strMsg.publico);
				else {
			 		msgToSend = new MensajePropagado(
				 		((strMsg.publico == true)?
				 			("[" + nombreInvitado[ f] + "]") : 
				 			("(" + nombreInvitado[ f] + ")")) + 
				 				"    " + strMsg.msg, 
				 		7,
				 		strMsg.publico);
				}
						
				// Public text goes to every faction and guest; private text goes only to the
				// factions flagged in destino, never to guests.
				if ( strMsg.publico == true)
					enviaMsgTodos( msgToSend);
				else 
					for ( j=0; j<6; j++)
						if ( strMsg.destino[ j])
							enviaMsg( msgToSend, j, false);
		}		
		else if (msg instanceof MensajeOrdenSimple) {
				// Each numbered order is handled below; an unknown number does nothing, but the
				// state is still saved.
				switch ( ( (MensajeOrdenSimple) msg).orden) {

					case 0: // seleccion de traidores
						// Marks leaders already dealt, by owning faction and position 0..4, so
						// that no leader is dealt twice across all factions.
						boolean traidorRepetido[][] = new boolean [ 6][ 5];
					
						traidores = new byte[ 6][ 4];
					
						for ( j=0; j<5; j++)
							for ( i=0; i<6; i++)
								traidorRepetido[ i][ j] = false;
					
						// 4 traidores distintos para cada faccion que juega
						for ( j=0; j<6; j++)
							if ( passwd[ j] != null)
								for ( i=0; i<4; i++) {
									// Keeps drawing a faction 0..5 and a leader 0..4 until the
									// leader is unused and belongs to a faction with a password.
									// Example: k=2 and rand=3 give index 13, "Atr. Duncan Idaho
									// 2".
									do {
										k = (byte) (Math.random() * 6);
										rand = (byte) (Math.random() * 5); 
									} while ( (traidorRepetido[k][ rand] == true)
										||  (passwd[k] == null));
									
									traidorRepetido[k][ rand] = true;
									traidores[j][ i] = (byte) (k * 5 + rand);
								}
							else 
								traidores[ j] = null;
						
						for( i=0; i<6; i++)
							if ( passwd[ i] != null) {
								sb = new StringBuffer();
								// Faction 3 is told that all four leaders are in its pay; the
								// others are told to pick one, which MensajeTraidorElegido does.
								if ( i == 3) 
									sb.append( "Traitors in your pay are : ");
								else 
									sb.append( "You may choose a traitor between : ");

								for ( j=0; j<4; j++) 
									sb.append( lideres[ traidores[ i][ j] ] + ' ');
								
								enviaMsg( new MensajePropagado( sb.toString(), 
										6, false), i, false);

								// The raw indices are sent as well, alongside the readable text.
								enviaMsg( new MensajeTraidores( traidores[ i]), i, false);
							}
						break;
						
					case 1: // movimiento de la tormenta
						// Without a prepared roll, the move is the sum of two whole numbers each
						// 0..20, so 0..40. The text also shows it modulo 18, the net sector shift.
						// Example: 13 + 9 = 22 shows "22(4)".
						if ( proximoMovTormenta == 0) {
							proximoMovTormenta = (byte) (((byte) (Math.random() * 21.0)) + ((byte) (Math.random() * 21.0)));
							enviaMsgTodos( new MensajePropagado( 
									"The storm moves " + proximoMovTormenta + 
									"(" + proximoMovTormenta % 18 + ") sectors.", 6, true));
						}
						else 
							enviaMsgTodos( new MensajePropagado( 
									"The storm moves " + proximoMovTormenta + " sectors.", 6, true));
						
						antiguaPosicionTormenta = posicionTormenta;
						// In this order the sum stays within 17 + 40 = 57, and the modulo brings
						// it back into 0..17. Example: sector 15 plus 6 gives 21, then 3.
						posicionTormenta += proximoMovTormenta;
						posicionTormenta %= 18;
						enviaMsgTodos( new MensajePosicionTormenta( antiguaPosicionTormenta,
								posicionTormenta));
						// Pre-rolls the next move as 1..6 (1 plus a truncated 0..5.99), so orders
						// 2 and 12 can tell it before the storm moves.
						proximoMovTormenta = (byte) (1.0 + (Math.random() * 6.0));  // para tirar los dados, gestionado por el semaforo
						break;
						
					case 2: // prediccion de la tormenta
						// Everyone learns that a prediction was made; only f learns the number.
						enviaMsgTodos( new MensajePropagado( 
								Mensaje.nombreFaccion[ f] + 
								" predict the storm", 6, true));
							
						enviaMsg( new MensajePropagado( 
								"The storm will move " + proximoMovTormenta + " sectors", 
								6, false), f, false);
						break;

					case 3: // robo de carta de traicion
						// An empty draw pile first takes the whole discard pile, shuffled.
						if ( cartasTraicionBaraja.size() == 0) {
							barajar( cartasTraicionBaraja, cartasTraicionDescarte);
							enviaMsgTodos( new MensajePropagado( 
									"The treachery deck has been shufled", 
      								6, true));
						}
						// Draws from the front. The card goes into f's hand, and the full hand is
						// sent as MensajeCarta. Only f learns which card it was, while everyone
						// learns that a draw happened.
						rand = ((Byte) cartasTraicionBaraja.get( 0)).byteValue();
						cartasTraicionBaraja.remove( 0);
						enviaMsgTodos( new MensajePropagado( 
								Mensaje.nombreFaccion[ f] + 
								" has drawn a treachery card", 
								6, true));
						cartasTraicionJugador[f].add( new Byte( rand));
						enviaMsg( new MensajeCarta( cartasTraicionJugador[f].toArray()), f, false);
						
						enviaMsg( new MensajePropagado( "Card drawn : " + 
								nombreCartaTraicion[ rand], 6, false), f, false);
						break;	
						
					case 4: // robo de carta de especia
						// As with treachery, an empty pile is refilled from the discard before
						// drawing.
						if ( cartasEspeciaBaraja.size() == 0) {
							enviaMsgTodos( new MensajePropagado( 
									"The spice deck has been resufled", 
									6, true));
							barajar( cartasEspeciaBaraja, cartasEspeciaDescarte);
						}
						rand = (( Byte) cartasEspeciaBaraja.get( 0)).byteValue();
						cartasEspeciaBaraja.remove( 0);
						
						// The drawn card goes straight onto the discard pile, so the discard pile
						// holds the drawn spice cards in draw order, which order 8 relies on.
						cartasEspeciaDescarte.add( new Byte( rand)); // el 0 se cuenta como descarte
						
						enviaMsgTodos( new MensajePropagado( 
								"Spice card drawn : " + nombreCartaEspecia[ rand], 
								6, true));
						break;	
						
					case 5: // presciencia de la baraja de especia
						// Looks at the top card without removing it; unlike a draw, an empty pile
						// is not refilled here.
						if ( cartasEspeciaBaraja.size() == 0) {
							enviaMsgTodos( new MensajePropagado( 
									"The spice deck can't be presciencied because is empty", 
									6, true));
						}
						else {
							rand = ((Byte) cartasEspeciaBaraja.get( 0)).byteValue();
							enviaMsgTodos( new MensajePropagado( 
									Mensaje.nombreFaccion[ f] + " presciences the spice deck", 
									6, true));
							
							enviaMsg( new MensajePropagado( 
									"The prescienced card is : " + 
									nombreCartaEspecia[ rand],
									6, false), f, false);
						}
						break;	

					case 6: // se revela la prediccion de Bene Gesserit
						enviaMsgTodos( new MensajePropagado( 
								"Bene Gesserit reveals her prediction : " + 
								Mensaje.nombreFaccion[ prediccionBGFaccion] + 
								" turn "+ prediccionBGTurno, 
								6, true));
						break;
						
					case 7: // presciencia de la baraja de traicion
						// Peeks at the top treachery card for f alone; an empty pile is refilled
						// first so there is a card to show, and the card stays in the pile.
						if ( cartasTraicionBaraja.size() == 0) {
							barajar( cartasTraicionBaraja, cartasTraicionDescarte);
							enviaMsgTodos( new MensajePropagado( 
									"The treachery deck has been shufled because the " + 
									Mensaje.nombreFaccion[ f] +
									" player has prescienced the deck", 6, true));
						}
						else
							enviaMsgTodos( new MensajePropagado( 
									"The treachery deck has been prescienced by the " + 
									Mensaje.nombreFaccion[ f] +
									" player", 6, true));
						
						rand = ((Byte) cartasTraicionBaraja.get( 0)).byteValue();
						
						enviaMsg( new MensajePropagado( 
								"Prescineced card : " + nombreCartaTraicion[ rand], 
								6, false), f, false);
						break;

					case 8: // la ultima carta de especia descartada vuelve a la baraja, que se baraja
						if ( cartasEspeciaDescarte.size() == 0) {
							enviaMsgTodos( new MensajePropagado( 
									Mensaje.nombreFaccion[ f] + 
									" tried to suffle last spice card but the " +
									"spice discard pile is empty", 6, true));
						}
						else {
							// Takes the most recent discard, appends it to the draw pile, then
							// shuffles the whole pile into a new Vector. barajar empties its
							// source, so the old Vector is left empty and dropped.
							i = cartasEspeciaDescarte.size() - 1;
							rand = ((Byte) cartasEspeciaDescarte.get( i)).byteValue();
							cartasEspeciaDescarte.remove( i);
							cartasEspeciaBaraja.add( new Byte( rand));

							Vector barajaAnterior = cartasEspeciaBaraja;
							cartasEspeciaBaraja = new Vector( 21);
							barajar( cartasEspeciaBaraja, barajaAnterior);

							enviaMsgTodos( new MensajePropagado( 
									"The last spice card \"" + nombreCartaEspecia[ rand] +
									"\" was reshuffled in the spice deck", 6, true));
						}
						break;
	
					case 10: // estado de la faccion
						// Private status for f: spice, hand, and the traitor list, which has four
						// entries before the choice and one after it.
						sb = new StringBuffer();
                        sb.append( "Status : Spice " + especia[ f]);
						
						if ( cartasTraicionJugador[ f].size() != 0) {
							sb.append( " Treachery cards ");

							for ( i=0; i< cartasTraicionJugador[ f].size(); i++)
								sb.append( nombreCartaTraicion[ 
								    ((Byte) cartasTraicionJugador[ f].get( i)).byteValue()] + 
								    	" ");
						}
								
						// traidores posibles o el traidor elegido
						if ( traidores != null) {
							sb.append( "\nTraidors in your pay : ");
							
							for ( i=0; i< traidores[ f].length; i++)
								sb.append( lideres[ traidores[ f][ i] ] + ' ');
						}
						
						enviaMsg( new MensajePropagado( sb.toString(), 
								6, false), f, false);
						break;
						
					case 11: // posiciones de las facciones
						sb = new StringBuffer();
						sb.append("Dot positions:\n");
						for (i=0; i<6; i++)
							if (posicion[i] != -1) {
								sb.append("  " + Mensaje.nombreFaccion[i] + " : " +
	                               Servidor.nombrePosicion[ posicion[i] ] + '\n');
							}
						
						// Removes the trailing newline; with no positioned faction it removes the
						// header's own newline, leaving "Dot positions:".
						sb.deleteCharAt(sb.length() - 1);
						enviaMsg( new MensajePropagado( sb.toString(), 
								6, false), f, false);
							
						break;

						
					case 12: // se revela a todos el proximo movimiento de la tormenta
						enviaMsgTodos( new MensajePropagado( 
							"The storm will move " + proximoMovTormenta + " sectors", 6, true));
						break;
					case 9: // revelar plan de batalla
						// Strength is shown as planFuerza divided by 2.0, so a stored 7 reads 3.5.
						// Leader 30 prints as a cheap hero, and fields holding -1 are left out.
						sb = new StringBuffer();
						
						sb.append( " The " + Mensaje.nombreFaccion[ f] + 
								" player reveals the battle plan : " +
								"strength : " + ((double) planFuerza[f]) / 2.0 + 
								" spice : " + planEspecia[f] );
						
						if ( planLider[ f] != -1) {
							if ( planLider[ f] == 30) {  // heroe barato
								sb.append(" leader : cheap hero(ine)");
							} else {
								sb.append( " leader : " +
										lideres[ planLider[ f] ] );
							}
						}
						if ( planKwisatz[ f])
							sb.append( " Kwisatz Haderach +2 used");
						
						if ( planArma[f] != -1)
							sb.append(" weapon : " + nombreCartaTraicion[ planArma[f] ] );

						if ( planDefensa[f] != -1)
							sb.append(" defense : " + nombreCartaTraicion[ planDefensa[f] ] );
						
						enviaMsgTodos( new MensajePropagado( 
									sb.toString(),
									6, true));
							break;

					default:
						;
				}
		}
				
		else if (msg instanceof MensajeTraidorElegido) {

				// Before order 0 deals traitors the choice is ignored and nothing is saved.
				if ( traidores == null) {
					return;
				}
				
				// se queda solo con el traidor elegido
				if ( traidores[ f].length != 4) {
					enviaMsg( new MensajePropagado( 
							"You have already chosen the traitor in your pay", 
							6, false), f, false);
				}
				else {
					byte index = ( (MensajeTraidorElegido) msg).pos;
					// An out-of-range position is ignored without a reply, though the state is
					// still saved.
					if ( (index < 0) || (index >= traidores[ f].length) ) {
						guardarEstado();
						return;
					}
					byte valor = traidores[f][ index];
					
					// Keeps only the chosen leader, so later status and reveal messages show just
					// that one, and 0 becomes the only valid reveal position.
					traidores[ f] = new byte[ 1];
					traidores[ f][ 0] = valor;
					
					enviaMsgTodos( new MensajePropagado(
								Mensaje.nombreFaccion[ f] +
								" has choosen a traitor in his pay",
								6, true));
				}
		}

		else if (msg instanceof MensajePrediccionBG) {
				MensajePrediccionBG ms = (MensajePrediccionBG)msg;
			
				// Stored without showing it; the content only becomes public through order 6.
				prediccionBGTurno = ms.turno;
				prediccionBGFaccion = ms.faccion;
					
				enviaMsgTodos( new MensajePropagado( 
								"Bene Gesserit has made her prediction", 
								6, true));
		}

		else if (msg instanceof MensajeEspecia) {
				MensajeEspecia msgEspecia = (MensajeEspecia) msg;
			
				// cantidad is signed, so a negative value spends spice. Example: with 5 spice, -8
				// gives -3, so the change is undone and f is told it lacks spice.
				especia[ f]+= msgEspecia.cantidad;

				if ( especia[ f] < 0) {
					especia[ f]-= msgEspecia.cantidad;
					enviaMsg( new MensajePropagado( 
							"You don't have that much spice",
							6, false), f, false);
				}
				else 
					enviaMsgTodos( new MensajePropagado( 
							Mensaje.nombreFaccion[ f] + " gets " + 
							msgEspecia.cantidad + " spice",
							6, true));
				
		}

		else if (msg instanceof MensajeRevelaTraidor) {
				MensajeRevelaTraidor msgTraidor = (MensajeRevelaTraidor) msg;

				// Needs dealt traitors and a valid position in f's own row; otherwise the message
				// only leads to a save.
				if ( (traidores == null) || (traidores[ f] == null) ||
						(msgTraidor.traidor < 0) || (msgTraidor.traidor >= traidores[ f].length) ) {
					guardarEstado();
					return;
				}
		
				enviaMsgTodos( new MensajePropagado( 
							"The " + Mensaje.nombreFaccion[ f] + " player reveals a traitor in his pay : " + 
							lideres[ traidores[ f][ msgTraidor.traidor] ], 
							6, true));
		}

		else if (msg instanceof MensajeLiderAleatorio) {
				MensajeLiderAleatorio msgLiderAleatorio = (MensajeLiderAleatorio) msg;
			
				// Finds the first selected leader; i reaching 5 means none of the five flags is
				// set.
				for ( i=0; (i<5) && (msgLiderAleatorio.seleccionado[ i] == false); i++);
				if ( i == 5) { // no hay ningun lider seleccionado
					guardarEstado();
					return;
				}

				// Draws 0..4 until it hits a selected flag, so each selected leader is equally
				// likely; the check above guarantees that at least one flag is set.
				do {
					i = (int) (Math.random() * 5);
				} while ( msgLiderAleatorio.seleccionado[ i] == false);
			
				sb =  new StringBuffer();
				// Leaders come from f's own block. Example: f=2 and i=1 give lideres[11], "Atr.
				// Lady Jessica 5".
				sb.append( Mensaje.nombreFaccion[ f] + 
							" chooses randomly \"" + 
							lideres[ (f * 5) + i] +
							"\" from : ");
							
				for ( i=0; i<5; i++)
					if ( msgLiderAleatorio.seleccionado[ i]) 
						sb.append(lideres[ (f * 5) + i] + ' ');
				
				enviaMsgTodos( new MensajePropagado( sb.toString(), 
						6, true));
		}
		else if (msg instanceof MensajeDescartarTraicion) {

				byte pos = ((MensajeDescartarTraicion) msg).pos;
				// The position must lie within f's current hand; the card then moves from the hand
				// to the end of the treachery discard pile.
				if ( (pos < 0) || (pos >= cartasTraicionJugador[ f].size()) ) {
					guardarEstado();
					return;
				}
				byte c = ((Byte) cartasTraicionJugador[ f].get( pos)).byteValue();
				cartasTraicionJugador[ f].remove( pos);
				cartasTraicionDescarte.add( new Byte( c));
				
				enviaMsgTodos( new MensajePropagado( 
							"The " + Mensaje.nombreFaccion[ f] +
							" has discarded : " + nombreCartaTraicion[ c],
							6, true));
                
		}
					
		else if ( msg instanceof MensajePlanBatalla) {
				MensajePlanBatalla m = (MensajePlanBatalla) msg;
			
				// Replaces f's whole plan; its contents stay private until order 9 or
				// MensajeRevelaPlanParcial.
				planFuerza[ f] = m.fuerza;
				planEspecia[ f] = m.especia;
				planArma[ f] = m.arma;
				planDefensa[ f] = m.defensa;
				planLider[ f] = m.lider;
				planKwisatz[ f] = m.kwisatz;

				enviaMsgTodos( new MensajePropagado( 
							"The " + Mensaje.nombreFaccion[ f] +
							" has submitted a battle plan",
								6, true));
		}

		else if ( msg instanceof MensajeRevelaPlanParcial) {
			
				sb = new StringBuffer();
				sb.append( "The " + Mensaje.nombreFaccion[ f] + 
						" player reveals a part of the battle plan : ");
				
				// que picks one part: 0 strength (halved, as in order 9), 1 leader, 2 weapon, 3
				// defense. Any other value broadcasts only the opening sentence.
				switch ( ((MensajeRevelaPlanParcial) msg).que) {
					case 0: 
						sb.append( "strength " + ((double) planFuerza[ f]) / 2.0);
						break;
					case 1: 
						sb.append( "leader ");
						if ( planLider[ f] == -1) 
							sb.append( "NONE");
						else if ( planLider[ f] == 30) // heroe barato
							sb.append( "cheap hero(ine)");
						else
							sb.append( lideres[ planLider[ f] ]);
						break;
					case 2: 
						sb.append( "weapon : ");
						if ( planArma[ f] == -1) 
							sb.append( "NONE");
						else 
							sb.append( nombreCartaTraicion[ planArma[ f] ]);
						break;
					case 3: 
						sb.append( "defense : ");

						if ( planDefensa[ f] == -1) 
							sb.append( "NONE");
						else 
							sb.append( nombreCartaTraicion[ planDefensa[ f] ]);
						break;
					default:
						;
				}
				
				enviaMsgTodos( new MensajePropagado( 
						sb.toString(), 6, true));
			
		}
			
		else if ( msg instanceof MensajeTransferenciaPrivada ) {
				
				MensajeTransferenciaPrivada m = (MensajeTransferenciaPrivada) msg;

				// Negative amounts and unknown targets are dropped without a reply.
				if ( (m.cantidad < 0) || (m.destino < 0) || (m.destino >= especia.length) ) {
					guardarEstado();
					return;
				}
				
				if ( m.cantidad > especia[ f]) {
					enviaMsg( new MensajePropagado( 
							"You don't have that much spice.", 
							6, false), f, false);
					
					guardarEstado();
					
					return;
				}
	            
				// Debit before credit; when destino equals f, the balance ends unchanged.
				especia[ f] -= m.cantidad;
				especia[ m.destino] += m.cantidad;
				// Everyone learns that a transfer happened between the two factions, but the
				// amount appears only in the private messages to the sender and the receiver.
				enviaMsgTodos( new MensajePropagado( 
						"A private transfer of spice has been done from " + 
						Mensaje.nombreFaccion[ f] + " to " +
						Mensaje.nombreFaccion[ m.destino], 
						6, true));

				// solo el destinatario recibirá el mensaje donde se notifica
				// 	quien se lo manda
				enviaMsg( new MensajePropagado( 
						"You have gotten " + m.cantidad + " spice from " +
						Mensaje.nombreFaccion[ f], 6, false), m.destino, false);
				enviaMsg( new MensajePropagado( 
						"You have given " + m.cantidad + " spice to " +
						Mensaje.nombreFaccion[ m.destino], 6, false), f, false);
				
		}
			
		else if ( msg instanceof MensajePacto) {
			
				MensajePacto m = (MensajePacto) msg;
				
				// Each proposal takes the next id, and the proposer's own acceptance is set at
				// once, so only the other involved factions still have to accept.
				Pacto p = new Pacto( m.texto, m.quienes, ultimoIdPacto);
				ultimoIdPacto++;
				p.aceptado[ f] = true;  // quien lo propone lo aprueba
				
				pactosPendientes.addPacto( p);
				
				// se avisa a los demas implicados
				for ( j=0; j<6; j++) {
					// They are told without the contents, which are sent for review through
					// MensajePedirPacto.
					if ( j != f && p.quienes[j]) {
						enviaMsg( new MensajePropagado(
								"A deal has been proposed to you.", 
								6, false), j, false);
					}
				}
				
				enviaMsg( new MensajePropagado(
						"You have proposed a deal", 6, false), f, false);
		}
			
		else if ( msg instanceof MensajePedirPacto) {
				MensajePedirPacto m = (MensajePedirPacto) msg;
	
				// VectorPactos does the lookup with the id, m.sig and f; a pact it finds is sent
				// to f as MensajeRevisarPacto.
				Pacto p = pactosPendientes.obtenerPendiente( m.id, 
						m.sig,
						f);
	
				if ( p != null)
					enviaMsg( new MensajeRevisarPacto( p), f, false);
				else
					enviaMsg( new MensajePropagado( 
							"There is no deal waiting for your aproval.",
							6, false), f, false);
		}
			
		else if (msg instanceof MensajePactoAceptReject) {
				MensajePactoAceptReject m = (MensajePactoAceptReject) msg;
	
				// If the id is no longer pending, because it was rejected or already approved, f
				// gets the 'already rejected' reply.
				Pacto p = pactosPendientes.obtenerPendiente( m.id, 0, f);
	
				if ( p == null) {
					enviaMsg( new MensajePropagado( 
							"The deal has already been rejected",
							6, false), f, false);
				
				    guardarEstado();
					
					return;
				}
	
				if ( m.aceptado == true) {
					p.aceptado[ f] = true;
			
					// j starts at 1 and drops to 0 at the first involved faction that has not
					// accepted yet.
					for ( i=0, j=1; i < 6; i++) 
						if ( p.quienes[ i] && (p.aceptado[ i] != true) ) {
							j = 0;
							break;
						}
			
					// Once all involved factions have accepted, the pact moves to pactosAceptados
					// and each of them receives its full text.
					if ( j == 1) { // todos los implicados lo han aceptado
						pactosPendientes.eliminar( m.id);
						pactosAceptados.addPacto( p);

						for ( i=0; i<6; i++) 
							if ( p.quienes[ i]) 
								enviaMsg( new MensajePropagado( 
									"A deal in wich you are involved has been aproved\n" + 
									p.toString(), 
									6, false), i, false);
					}
					else
						enviaMsg( new MensajePropagado( 
							"You have accepted the deal but it is still pendant of " + 
							"onother player/s aproval",
							6, false), f, false);
				}
	
				else {
					enviaMsg( new MensajePropagado( 
							"You have rejected the deal",
							6, false), f, false);
					// A rejection by any involved faction drops the pact for everyone, and the
					// other involved factions receive its text.
					pactosPendientes.eliminar( m.id);

					for ( i=0; i<6; i++) 
						if ( p.quienes[i] && i!=f) 
							enviaMsg( new MensajePropagado( 
								"A deal in wich you were involved has been rejected\n" + 
								p.toString(), 
								6, false), i, false);
						
				}
		}
			
		else if ( msg instanceof MensajePedirPactoAceptado) {
				MensajePedirPactoAceptado m = (MensajePedirPactoAceptado) msg;
				
				// Same lookup pattern on accepted pacts; a pact it finds is sent back to f as
				// MensajeRevelarPacto.
				Pacto p = pactosAceptados.obtenerAceptado( m.id, 
						m.sig,
						f);

				if ( p == null)
					enviaMsg( new MensajePropagado( 
							"You are not involved in any deal.", 
                        6, false), f, false);
				else 
					enviaMsg( new MensajeRevelarPacto( p), f, false);
		}

		else if ( msg instanceof MensajeRealizarRevelarPacto) {
				
				MensajeRealizarRevelarPacto m = (MensajeRealizarRevelarPacto) msg;
			
				Pacto p = pactosAceptados.obtenerAceptado( m.id, 0, f);
			
				// The Error leaves ejecuta here, so neither the broadcast nor the save happens.
				if (p == null)
					throw new Error( "Revelar pacto no aceptado\n");

				enviaMsgTodos( new MensajePropagado( 
						"A deal is revealed to all players:\n" + 
						p.toString(),
						6, true)); 
		}

		else if ( msg instanceof MensajeMoverTropas) {
			
				MensajeMoverTropas m = (MensajeMoverTropas) msg;

				errores = 0;
				
				// Zones must lie within nombreZona and counts must not be negative; then the
				// source zone must hold enough regular and elite troops. errores only acts as a
				// flag, and a failed check is ignored without a reply.
				if ( (m.zona1 < 0) || (m.zona1 >= tropas[ f].length) ||
						(m.zona2 < 0) || (m.zona2 >= tropas[ f].length) ||
						(m.tropas < 0) || (m.tropasElite < 0) ) {
					errores++;
				}
				else if ( tropas[ f][ m.zona1] < m.tropas) {
					errores++;
				}

				if ( (errores == 0) && (tropasElite[ f][ m.zona1] < m.tropasElite) ) {
					errores++;
				}
				
				if ( errores == 0) {
					// Both kinds move together, and then every client gets the full troop matrices
					// of all factions.
					tropas[ f][ m.zona1]-= m.tropas;
					tropasElite[ f][ m.zona1]-= m.tropasElite;

					tropas[ f][ m.zona2]+= m.tropas;
					tropasElite[ f][ m.zona2]+= m.tropasElite;

					enviaMsgTodos( new MensajePropagado( 
							Mensaje.nombreFaccion[ f] + 
							" moves " + m.tropas + '(' + m.tropasElite + 
							") troops from " + Semaforo.nombreZona[ m.zona1] +
							" to " + Semaforo.nombreZona[ m.zona2],
							6, true)); 
					
					enviaMsgTodos( new MensajeNotificaPosTropas( tropas, tropasElite)); 
				}
		}
			
		else if ( msg instanceof MensajeControlClima) {
			
				// The move is set directly by the message, announced, and applied as in order 1;
				// then the next 1..6 roll is drawn again.
				proximoMovTormenta = (byte) ( (MensajeControlClima) msg).cantidad;
				
				enviaMsgTodos( new MensajePropagado( 
						"The storm is moved by " + 
						Mensaje.nombreFaccion[ f] + " " +
						proximoMovTormenta + " sectors.", 6, true));			

				antiguaPosicionTormenta = posicionTormenta;
				posicionTormenta += proximoMovTormenta;
				posicionTormenta %= 18;
				
				enviaMsgTodos( new MensajePosicionTormenta( antiguaPosicionTormenta,
						posicionTormenta));
	                
				proximoMovTormenta = (byte) (1.0 + (Math.random() * 6.0));  // para tirar los dados, gestionado por el semaforo
				
			}
    
    // Saves after each message that reaches this point, so the file follows the state as it
    // changes.
    guardarEstado();
		}

	/**
	 * Moves every card from oldBaraja to the end of nuevaBaraja in random order, each time taking
	 * a random remaining element, and leaves oldBaraja empty. Example: old [A,B,C] with picks 1,
	 * 0, 0 gives B, A, C.
	 */
	private void barajar( Vector nuevaBaraja, Vector oldBaraja) {
		int i;
		Object o;
		
		while ( oldBaraja.size() > 0) {
			i = (int) ( Math.random() * oldBaraja.size());
			o = oldBaraja.get( i);
			oldBaraja.remove( i);
			nuevaBaraja.add( o);
		}
	}

	/**
	 * Also called from inside ejecuta and the other send methods; Java monitors are reentrant, so
	 * these nested calls do not block.
	 */
	synchronized
	public void enviaMsgTodos( Mensaje msg) {
		
		if ( juegoTerminado == true)
			return;
		
		byte i;
		int j;
		
		for ( i=0; i<6; i++) {
			// Logs for each playing faction before writing, whether or not it is connected, so a
			// faction that is offline gets the message when it returns.
			if ( juega[ i] && (msg instanceof MensajePropagado) ) {
				Object o[] = new Object[ 2];
				o[ 0] = msg;
				o[ 1] = new Byte( i);
				registroMsg.add( o);
			}
			try {
				if ( osFaccion[ i] != null)
					osFaccion[ i].writeObject( msg);
			}
			catch ( IOException e) {
				// el cliente se ha desconectado: se cierran y anulan sus
				// flujos y se avisa a todos
				try {
					// On a failed write the stream, the socket's input stream and the socket are
					// closed, each in its own try so that one failure does not stop the rest, and
					// then the slots are cleared.
					if ( osFaccion[ i] != null)
						osFaccion[ i].close();
				}
				catch ( IOException e1) {}

				try {
					if (socketFaccion[i] != null) {
						InputStream isx = socketFaccion[i].getInputStream();
						if (isx != null)
							isx.close();
					}
				}
				catch ( IOException e1) {}
				try {
					if ( socketFaccion[ i] != null)
						socketFaccion[ i].close();
				}
				catch ( IOException e1) {}
				
				osFaccion[ i] = null;
				socketFaccion[ i] = null;
				faccionServer[ i] = null;
				
				// The slot is already null, so this recursive broadcast skips the lost faction.
				// Factions with a higher index receive the disconnection notice before the
				// original message.
				enviaMsgTodos( new MensajePropagado( 
						"The " + Mensaje.nombreFaccion[ i] +
						" has been disconnected",
						6, true)); // recursiva
			}
		}
			
		// Guests receive every broadcast, but nothing sent to them is logged.
		for ( j=0; j<MAX_INVITADOS; j++) {
			try {
				if ( osInvitado[ j] != null)
					osInvitado[ j].writeObject( msg);
			}
			catch ( IOException e) {
				try {
					if ( osInvitado[ j] != null)
						osInvitado[ j].close();
				}
				catch ( IOException e1) {}

				try {
					if (socketInvitado[j] != null) {
						InputStream isx = socketInvitado[j].getInputStream();
						if (isx != null)
							isx.close();
					}
				}
				catch ( IOException e1) {}

				
				try {
					if ( socketInvitado[ j] != null)
						socketInvitado[ j].close(); 
				}
				catch ( IOException e1) {}
				
				osInvitado[ j] = null;
				socketInvitado[ j] = null;
				invitadoServer[ j] = null;
				
				enviaMsgTodos( new MensajePropagado( 
						"The guest called" +
						nombreInvitado[ j] + " has been disconnected", 6, true));
				// Cleared only after the announcement so the notice can include the name; this
				// frees the slot for a new guest.
				nombreInvitado[ j] = null;
			}
		}
		
	}
	
	synchronized
	public void enviaMsg( Mensaje msg, int i, boolean esInvitado) {
		
		if ( juegoTerminado == true)
			return;
		
		// Sends to one faction, or to one guest slot when esInvitado is set.
		if ( (msg instanceof MensajePropagado) && (esInvitado == false) ) {
			// solo se registran los mensajes a las facciones
			Object o[] = new Object[ 2];
			o[ 0] = msg;
			// An Integer tag, unlike the Byte used by enviaMsgTodos; it is logged even when the
			// faction is offline, so the replay delivers it later.
			o[ 1] = new Integer( i);
			registroMsg.add( o);
		}
		
		try {
			if ( esInvitado) {
				if ( osInvitado[ i] != null)
					osInvitado[ i].writeObject( msg);
			}
			else 
				if ( osFaccion[ i] != null)
					osFaccion[ i].writeObject( msg);
		}
		catch ( IOException e) {
			// Same cleanup as in enviaMsgTodos, applied only to this recipient.
			if ( esInvitado) {
					try {
						if ( osInvitado[ i] != null)
							osInvitado[ i].close();
					}
					catch ( IOException e1) {}
	
					try {
						if (socketInvitado[i] != null) {
							InputStream isx = socketInvitado[i].getInputStream();
							if (isx != null)
								isx.close();
						}
					}
					catch ( IOException e1) {}

					try {
						if ( socketInvitado[ i] != null)
							socketInvitado[ i].close();
			    	}
					catch ( IOException e1) {}
					
					osInvitado[ i] = null;
					socketInvitado[ i] = null;
					invitadoServer[ i] = null;
					
					enviaMsgTodos( new MensajePropagado(  // recursivo ver el comentario de enviaMsgTodos
								"The guest " + nombreInvitado[ i] +
								" has been disconnected", 6, true));

    				nombreInvitado[ i] = null;
			}
			else {
					try {
						if ( osFaccion[ i] != null)
							osFaccion[ i].close();
					}
					catch ( IOException e1) {}

					try {
						if (socketFaccion[i] != null) {
							InputStream isx = socketFaccion[i].getInputStream();
							if (isx != null)
								isx.close();
						}
					}
					catch ( IOException e1) {}

					try {
						if ( socketFaccion[ i] != null)
							socketFaccion[ i].close();
			    	}
					catch ( IOException e1) {}
								
					osFaccion[ i] = null;
					socketFaccion[ i] = null;
					faccionServer[ i] = null;
					
					enviaMsgTodos( new MensajePropagado( 
								"The " + Mensaje.nombreFaccion[ i] +
								" has been disconnected", 6, true));
			}
		}
	}

	synchronized
	public void reenviaMsg( Mensaje msg, byte i) {
		
		if ( juegoTerminado == true)
			return;

		// Serves the connection replay; it writes without logging, so replaying adds no new
		// entries.
		try {
			if ( osFaccion[ i] != null)
				osFaccion[ i].writeObject( msg);
		}
		catch ( IOException e) {
				try {
					if ( osFaccion[ i] != null)
						osFaccion[ i].close();
				}
				catch ( IOException e1) {}

				try {
					if (socketFaccion[i] != null) {
						InputStream isx = socketFaccion[i].getInputStream();
						if (isx != null)
							isx.close();
					}
				}
				catch ( IOException e1) {}

				try {
					if ( socketFaccion[ i] != null)
						socketFaccion[ i].close();
			    }
				catch ( IOException e1) {}

				osFaccion[ i] = null;
				socketFaccion[ i] = null;
				faccionServer[ i] = null;
				
				enviaMsgTodos( new MensajePropagado( 
						"The " + Mensaje.nombreFaccion[ i] +
						" has been disconnected", 6, true));
		}
	}
	
	synchronized
	public void terminar() {
		byte i;

		// From here on the synchronized entry points return at once; faction slots are cleared,
		// while guest slots are left as they are.
		juegoTerminado = true;
		
		for ( i=0; i<6; i++) {
			faccionServer[ i] = null;
			osFaccion[ i] = null;
			socketFaccion[ i] = null;
		}
	}

	/** guarda el estado del servidor (y semaforo) en un archivo "save"+ puerto
	 *
	 */
	synchronized
	private void guardarEstado() {

		// Threads, object streams and sockets cannot be serialized, so they are parked in local
		// arrays and nulled during the write, then put back. Because this method is synchronized,
		// other synchronized methods never see the empty slots.
		int i;
		// guarda el estado (todos los atributos)
		FactionServer servidoresFaccion[] = new FactionServer[ 6];
		ObjectOutputStream flujosFaccion[] = new ObjectOutputStream[ 6];
		Socket socketsFaccion[] = new Socket[ 6];
		InvitadoServer servidoresInvitado[] = new InvitadoServer[ MAX_INVITADOS];
		ObjectOutputStream flujosInvitado[] = new ObjectOutputStream[ MAX_INVITADOS];
		Socket socketsInvitado[] = new Socket[ MAX_INVITADOS];
	    
		for ( i=0; i<6; i++) {
			servidoresFaccion[ i] = faccionServer[ i]; 
			faccionServer[ i] = null;   // los hilos tampoco se pueden salvar
	    
			flujosFaccion[ i] = osFaccion[ i]; 
			osFaccion[ i] = null;   // los flujos tampoco se pueden salvar
			
			socketsFaccion[ i] = socketFaccion[ i]; 
			socketFaccion[ i] = null;   // los flujos tampoco se pueden salvar
		}

		for ( i=0; i<MAX_INVITADOS; i++) {
			servidoresInvitado[ i] = invitadoServer[ i]; 
			invitadoServer[ i] = null;   // los hilos tampoco se pueden salvar
	    
			flujosInvitado[ i] = osInvitado[ i]; 
			osInvitado[ i] = null;   // los flujos tampoco se pueden salvar

			socketsInvitado[ i] = socketInvitado[ i]; 
			socketInvitado[ i] = null;   // los flujos tampoco se pueden salvar
		}
	
		// Each save overwrites the same file, relative to the working directory.
		File f = new File( "save" + puerto);
		
		try {
		FileOutputStream fos = new FileOutputStream( f);
		ObjectOutputStream oos = new ObjectOutputStream( fos);
		
		oos.writeObject( this);
		oos.close();
		fos.close();
		}
		catch ( IOException ex) {
			// A failed save ends the whole process.
			ex.printStackTrace();
			System.exit( -1);
		}
		
		// Restores the connections so that sending works again after the save.
		for ( i=0; i<6; i++) {
			faccionServer[ i] = servidoresFaccion[ i];
			osFaccion[ i] = flujosFaccion[ i];
			socketFaccion[ i] = socketsFaccion[ i];
		}

		for ( i=0; i<MAX_INVITADOS; i++) {
			invitadoServer[ i] = servidoresInvitado[ i];
			osInvitado[ i] = flujosInvitado[ i];
			socketInvitado[ i] = socketsInvitado[ i];
		}
	}
	
}
