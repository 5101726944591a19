package pe.pi.sctp4j.sctp;

/**
 * Stand-in for the maker's SCTP library, which is not to be used: told of an association's
 * changes and of each stream the far side opens.
 */
public interface AssociationListener {

    void onAssociated(Association a);

    void onDisAssociated(Association a);

    void onStream(SCTPStream s);
}
