/*
 * Holds GSM software, speech file and revision bytes as low/high pairs preset to -1. Version pairs
 * render as high.low text and revision pairs combine into one little-endian integer.
 */
package ru.dalrovel.ghost.model;

public class SoftwareVersion extends State{

    public SoftwareVersion(){
        setByte("gsm_software_version_low", (byte)-1);
        setByte("gsm_software_version_high", (byte)-1);
        setByte("speech_file_version_low", (byte)-1);
        setByte("speech_file_version_high", (byte)-1);
        setByte("gsm_software_revision_low", (byte)-1);
        setByte("gsm_software_revision_high", (byte)-1);
        setByte("software_revision_low", (byte)-1);
        setByte("software_revision_high", (byte)-1);
    }

    /**
     * Returns -1 while either byte is unknown, otherwise the unsigned value low | high << 8. The
     * demo bytes 202 and 12 give 202 + 3072 = 3274. A real 0xFF byte cannot be told apart from
     * unknown and also gives -1.
     */
    public int getGsmSoftwareRevision(){
        if       (getByte("gsm_software_revision_low")       ==-1
                || getByte("gsm_software_revision_high")      ==-1){
                    return -1;
        } else  {
            int low  = getByte("gsm_software_revision_low");
            int high = getByte("gsm_software_revision_high");
            if(low<0)   low = Byte.toUnsignedInt((byte)low);
            if(high<0) high = Byte.toUnsignedInt((byte)high);
            return low | high<<8;
        }
    }

    public String getGsmSoftwareVersion(){
        return getVersionString("gsm_software_version_low", "gsm_software_version_high");
    }

    /**
     * Same decoding for the non-GSM revision pair.
     */
    public int getSoftwareRevision(){
        if       (getByte("software_revision_low")       ==-1
                || getByte("software_revision_high")      ==-1){
            return -1;
        } else  {
            int low  = getByte("software_revision_low");
            int high = getByte("software_revision_high");
            if(low<0)   low = Byte.toUnsignedInt((byte)low);
            if(high<0) high = Byte.toUnsignedInt((byte)high);
            return low | high<<8;
        }
    }


    public String getSpeechFileVersion(){
        return getVersionString("speech_file_version_low", "speech_file_version_high");
    }
}
