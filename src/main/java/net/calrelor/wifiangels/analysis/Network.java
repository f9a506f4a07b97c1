package net.calrelor.wifiangels.analysis;

/**
 * Holds one scanned network. A null or empty name is always stored as "No Name", both here and in
 * setName.
 */
public class Network {
	/* MAC address of the network's access point */
	private String bssid;
	/* Readable name of the network */
  	private String name;
  	/* Encryption type of the network */
  	private String encryption;
	/* How strong the signal is (0.0 - 1.0) */
  	float strength;
  	
  	Network( Network n ) {
  		updateNetwork( n.bssid, n.name, n.encryption, n.strength );
  	}
  	
	Network( String bssid, String name, String encryption, float strength ) {
		updateNetwork(bssid, name, encryption, strength);
	}
	
	public void updateNetwork( String bssid, String name, String encryption, float strength ) {
		/* If the network has no name, show something else */
		String displayName = name;
		if( name == null || name.equals("") )
			displayName = "No Name";		
			
		this.bssid = bssid;
		this.name = displayName;
	  	this.encryption = encryption;
	  	this.strength = strength;
	}
	
	public String getBssid() { return bssid; }
	public void setName( String name ) {
		if( name == null || name.equals("") )
			this.name = "No Name";
		else
			this.name = name;
	}
	public String getName() { return name; }
  	public String getEncryption() { return encryption; }
	public float getStrength() { return strength; }
	
  	/**
  	 * Goes through the copy constructor and updateNetwork, so the copy follows the same name rule.
  	 */
  	public Network Clone() {
  		return new Network( this );
  	}
}
