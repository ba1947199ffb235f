package work.starlings.android.keep

import java.math.BigInteger
import java.security.spec.ECPoint

/**
 * NIST P-256 curve arithmetic: the curve constants, an on-curve check for a
 * point, and `k·G` for deriving a pubkey from a private scalar.
 *
 * Plain affine double-and-add through [BigInteger.modInverse]. No windowing,
 * no Jacobian projectives, no constant-time promises.
 */
internal object P256 {

    /**
     * P-256 field prime. Every coordinate computed below is reduced into [0, p).
     */
    val p: BigInteger = BigInteger(
        "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff", 16,
    )
    /**
     * The curve uses a = -3, stored as its non-negative residue mod p.
     */
    val a: BigInteger = p - BigInteger.valueOf(3)
    val b: BigInteger = BigInteger(
        "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b", 16,
    )
    val n: BigInteger = BigInteger(
        "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551", 16,
    )

    private val gx = BigInteger(
        "6b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c296", 16,
    )
    private val gy = BigInteger(
        "4fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5", 16,
    )

    /** Curve membership: `y² = x³ + ax + b (mod p)` with in-range coords. */
    fun onCurve(point: ECPoint): Boolean {
        val x = point.affineX
        val y = point.affineY
        // In-range check first, before touching the equation.
        if (x.signum() < 0 || x >= p || y.signum() < 0 || y >= p) return false
        // BigInteger.mod never returns a negative value, so this is zero exactly when y² ≡ x³ + ax
        // + b (mod p).
        val lhs = (y * y - (x * x * x + a * x + b)).mod(p)
        return lhs.signum() == 0
    }

    /** `k·G` by double-and-add over the bits of `k`. */
    @Throws(KeepCryptoError::class)
    fun multiplyG(k: BigInteger): ECPoint {
        var addend: Pair<BigInteger, BigInteger>? = gx to gy
        var acc: Pair<BigInteger, BigInteger>? = null
        // Bits are walked from least significant up, and addend holds 2^i·G at step i. For k = 5
        // (binary 101), acc = G + 4G = 5G.
        for (i in 0 until k.bitLength()) {
            if (k.testBit(i)) acc = add(acc, addend)
            addend = add(addend, addend)
        }
        // A zero scalar (or a multiple of n) lands on the point at infinity,
        // which is no usable key.
        val result = acc ?: throw KeepCryptoError(KeepCryptoError.Kind.BAD_KEY)
        return ECPoint(result.first, result.second)
    }

    private fun add(
        p1: Pair<BigInteger, BigInteger>?,
        p2: Pair<BigInteger, BigInteger>?,
    ): Pair<BigInteger, BigInteger>? {
        if (p1 == null) return p2
        if (p2 == null) return p1
        val (x1, y1) = p1
        val (x2, y2) = p2
        val slope: BigInteger
        if (x1 == x2) {
            // This also catches doubling a point with y = 0, so modInverse never sees a zero
            // denominator.
            if ((y1 + y2).mod(p).signum() == 0) return null // P + (-P) = O
            // Doubling: λ = (3x² + a) / 2y
            val num = (BigInteger.valueOf(3) * x1 * x1 + a).mod(p)
            // The shift gives 2y.
            slope = (num * y1.shiftLeft(1).modInverse(p)).mod(p)
        } else {
            // λ = (y2 - y1) / (x2 - x1)
            val num = (y2 - y1).mod(p)
            // Both x values are already reduced mod p and differ here, so den is non-zero and
            // invertible.
            val den = (x2 - x1).mod(p)
            slope = (num * den.modInverse(p)).mod(p)
        }
        val x3 = (slope * slope - x1 - x2).mod(p)
        val y3 = (slope * (x1 - x3) - y1).mod(p)
        return x3 to y3
    }
}
