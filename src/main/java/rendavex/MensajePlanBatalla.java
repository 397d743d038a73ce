package rendavex;

/** Plan de batalla: fuerza en medias tropas; -1 en arma, defensa o lider es ninguno, 30 el heroe barato */
public class MensajePlanBatalla extends Mensaje {

	public byte fuerza;
	public byte especia;
	public byte arma;
	public byte defensa;
	public byte lider;
	public boolean kwisatz;

	public MensajePlanBatalla( byte fuerza, byte especia, byte arma, byte defensa, byte lider, boolean kwisatz) {
		this.fuerza = fuerza;
		this.especia = especia;
		this.arma = arma;
		this.defensa = defensa;
		this.lider = lider;
		this.kwisatz = kwisatz;
	}
}
