package rendavex;

/** Primer mensaje de una conexion: faccion 0-5, o 7 para un invitado, con su clave y su nombre */
public class MensajeConexion extends Mensaje {

	public byte faccion;
	public String passwd;
	public String nombre;

	public MensajeConexion( byte faccion, String passwd, String nombre) {
		this.faccion = faccion;
		this.passwd = passwd;
		this.nombre = nombre;
	}
}
