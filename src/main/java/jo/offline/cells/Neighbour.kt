/*
 * Holds one cell reading; token keys it while ignoring dbm and registered.
 */
package jo.offline.cells

data class Neighbour(val radio:String,val mcc:Int,val mnc:Int,val arfcn:Int,val pci:Int,val dbm:Int,val registered:Boolean,val operatorScope:Int=1){
    val token get()="$radio/$mcc/$mnc/$arfcn/$pci/$operatorScope"
}
