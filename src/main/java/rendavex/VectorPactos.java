package rendavex;

import java.util.Vector;

/** Pactos, pendientes o aceptados, que se recorren en orden de id */
public class VectorPactos extends Vector<Pacto> {

	public void addPacto( Pacto p) {
		add( p);
	}

	public void eliminar( int id) {
		for ( int i=0; i<size(); i++)
			if ( get( i).id == id) {
				remove( i);
				return;
			}
	}

	/** pacto en que esta f y que espera su aprobacion */
	public Pacto obtenerPendiente( int id, int sig, int f) {
		return obtener( id, sig, f, true);
	}

	/** pacto en que esta f */
	public Pacto obtenerAceptado( int id, int sig, int f) {
		return obtener( id, sig, f, false);
	}

	// sig 0: el pacto id; sig > 0: el primero despues de id; sig < 0: el ultimo antes de id
	private Pacto obtener( int id, int sig, int f, boolean sinAprobar) {
		Pacto elegido = null;

		for ( int i=0; i<size(); i++) {
			Pacto p = get( i);

			if ( !p.quienes[ f] || (sinAprobar && p.aceptado[ f]) )
				continue;

			if ( ((sig == 0) && (p.id == id)) ||
				((sig > 0) && (p.id > id) && ((elegido == null) || (p.id < elegido.id))) ||
				((sig < 0) && (p.id < id) && ((elegido == null) || (p.id > elegido.id))) )
				elegido = p;
		}
		return elegido;
	}
}
