// Stand-in for the Facebook SDK's Graph API answer.
package com.facebook;

public final class GraphResponse {
}
