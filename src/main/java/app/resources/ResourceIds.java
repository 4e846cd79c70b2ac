/*
 * Exposes one fixed integer id through a non-instantiable nested holder.
 */
package app.resources;

public final class ResourceIds {
	private ResourceIds(){
		;
	}
	
	public static final class IdHolder {
		public static final int id = 2131297223;

		private IdHolder() {
		}
	}
}
