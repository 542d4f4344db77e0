// Stand-in for the pending-request interface of a permission-request library (shrunk to a.a.a_2):
// a rationale dialog calls a() to ask again and b() to give up.
package a.a;

public interface a_2 {
    void a();

    void b();
}
