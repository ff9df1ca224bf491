// Stand-in for Glide's byte array pool (served only as an AAR).
package pool;

public interface ArrayPool {
}
