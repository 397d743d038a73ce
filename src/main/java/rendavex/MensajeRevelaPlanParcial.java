package rendavex;

/** Parte del plan de batalla que se revela: 0 fuerza, 1 lider, 2 arma, 3 defensa */
public class MensajeRevelaPlanParcial extends Mensaje {

	public int que;

	public MensajeRevelaPlanParcial( int que) {
		this.que = que;
	}
}
