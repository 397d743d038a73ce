package rendavex;

/** Tropas (y de elite) que se mueven de zona1 a zona2 */
public class MensajeMoverTropas extends Mensaje {

	public byte zona1;
	public byte zona2;
	public byte tropas;
	public byte tropasElite;

	public MensajeMoverTropas( byte zona1, byte zona2, byte tropas, byte tropasElite) {
		this.zona1 = zona1;
		this.zona2 = zona2;
		this.tropas = tropas;
		this.tropasElite = tropasElite;
	}
}
