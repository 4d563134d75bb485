/*
 * Holds version, type and class bytes for two entities, each preset to -1 so values that were
 * never reported read as unknown.
 */
package ru.dalrovel.ghost.model;

public class Software2Version extends State{

    public Software2Version(){
        setByte("entity_1_version_low", (byte)-1);
        setByte("entity_1_version_high", (byte)-1);
        setByte("entity_1_type", (byte)-1);
        setByte("entity_1_class", (byte)-1);
        setByte("entity_2_version_low", (byte)-1);
        setByte("entity_2_version_high", (byte)-1);
        setByte("entity_2_type", (byte)-1);
        setByte("entity_2_class", (byte)-1);
    }

    /**
     * high.low via getVersionString, or an empty string while either byte is still -1.
     */
    public String getEntity1Version(){
        return getVersionString("entity_1_version_low", "entity_1_version_high");
    }

    public String getEntity2Version(){
        return getVersionString("entity_2_version_low", "entity_2_version_high");
    }
}
