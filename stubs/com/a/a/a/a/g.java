// Stand-in for the in-app billing library's purchase details (shrunk to com.a.a.a.a.g); the app
// reads none of them.
package com.a.a.a.a;

public class g {
}
